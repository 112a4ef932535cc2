// Stand-in for the host platform's policy-variable assertion (the driver only passes it on).
package z9.om.policy;

public class PolicyVariablePolicyAssertion {
}
