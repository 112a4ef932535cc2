// Stand-in for the host platform's cred reader display assertion (the driver only passes it on).
package z9.om.policy;

public class CredReaderDisplayPolicyAssertion {
}
