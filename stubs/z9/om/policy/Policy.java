// Stand-in for the host platform's policy (the driver only passes it on).
package z9.om.policy;

public class Policy {
}
