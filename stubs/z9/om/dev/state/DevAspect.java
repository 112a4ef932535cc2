// Stand-in for the host platform's dev aspects whose state is tracked.
package z9.om.dev.state;

public enum DevAspect {
    DOOR_FORCED, DOOR_HELD, DOOR_OPEN, DOOR_UNLOCKED, EXTERNAL_0, LAST_COMM, SECONDARY_TAMPER, SERIAL_NUMBER, SOFTWARE_VERSION
}
