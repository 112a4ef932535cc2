// Stand-in for the host platform's power states.
package z9.om.dev.state;

public enum PowerState {
    PRIMARY_POWER, OFF_PRIMARY_POWER
}
