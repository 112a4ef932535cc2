// Stand-in for the host platform's policy assertion of a dev aspect state (door mode) on some devs.
package z9.om.policy;

import z9.om.dev.types.DoorMode;
import z9.om.policy.expression.DevExpression;

public class DevAspectStatePolicyAssertion {
    private DoorMode doorMode;
    private Boolean doorModeFromSchedLevel;
    private boolean doorModeReset;
    private DevExpression devExpression;

    public DoorMode getDoorMode() { return doorMode; }
    public void setDoorMode(DoorMode doorMode) { this.doorMode = doorMode; }
    public Boolean getDoorModeFromSchedLevel() { return doorModeFromSchedLevel; }
    public void setDoorModeFromSchedLevel(Boolean v) { this.doorModeFromSchedLevel = v; }
    public boolean isDoorModeReset() { return doorModeReset; }
    public void setDoorModeReset(boolean doorModeReset) { this.doorModeReset = doorModeReset; }
    public DevExpression getDevExpression() { return devExpression; }
    public void setDevExpression(DevExpression devExpression) { this.devExpression = devExpression; }
}
