// Stand-in for the host platform's battery states.
package z9.om.dev.state;

public enum BatteryState {
    BATTERY_OK, BATTERY_FAIL
}
