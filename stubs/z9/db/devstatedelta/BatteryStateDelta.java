// Stand-in for the host platform's battery state delta.
package z9.db.devstatedelta;

import z9.om.dev.state.BatteryState;

public class BatteryStateDelta extends DevAspectStateDelta {
    public BatteryStateDelta(BatteryState state) { super("BATTERY", state, null); }
}
