// Stand-in for the host platform's activity states.
package z9.om.dev.state;

public enum ActivityState {
    ACTIVE, INACTIVE
}
