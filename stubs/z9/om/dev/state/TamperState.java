// Stand-in for the host platform's tamper states.
package z9.om.dev.state;

public enum TamperState {
    NORMAL, TAMPER
}
