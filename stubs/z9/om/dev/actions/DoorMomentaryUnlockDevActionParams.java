// Stand-in for the host platform's parameters of a momentary door unlock.
package z9.om.dev.actions;

public class DoorMomentaryUnlockDevActionParams {
}
