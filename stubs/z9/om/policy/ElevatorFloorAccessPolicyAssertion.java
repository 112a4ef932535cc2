// Stand-in for the host platform's elevator floor access assertion (the driver only passes it on).
package z9.om.policy;

public class ElevatorFloorAccessPolicyAssertion {
}
