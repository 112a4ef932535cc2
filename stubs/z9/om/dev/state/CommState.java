// Stand-in for the host platform's communication states.
package z9.om.dev.state;

public enum CommState {
    ONLINE, OFFLINE
}
