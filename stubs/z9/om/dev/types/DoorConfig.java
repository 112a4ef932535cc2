// Stand-in for the host platform's door settings (embedded in the door's row).
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.dev.MultiCredDoorAccessRestriction;

@Embeddable
public class DoorConfig {
    @Embedded
    private ApbConfig apbConfig;
    @ManyToOne
    private MultiCredDoorAccessRestriction multiCredDoorAccessRestriction;
    @Embedded
    private DoorMode defaultDoorMode;
    private Boolean devActionsDisabled;
    private Boolean ignoreParentEmergencyStaticStateLocked;
    private Boolean ignoreParentEmergencyStaticStateUnlocked;

    public ApbConfig getApbConfig() { return apbConfig; }
    public void setApbConfig(ApbConfig apbConfig) { this.apbConfig = apbConfig; }
    public MultiCredDoorAccessRestriction getMultiCredDoorAccessRestriction() { return multiCredDoorAccessRestriction; }
    public void setMultiCredDoorAccessRestriction(MultiCredDoorAccessRestriction r) { this.multiCredDoorAccessRestriction = r; }
    public DoorMode getDefaultDoorMode() { return defaultDoorMode; }
    public void setDefaultDoorMode(DoorMode defaultDoorMode) { this.defaultDoorMode = defaultDoorMode; }
    public boolean getDevActionsDisabled() { return Boolean.TRUE.equals(devActionsDisabled); }
    public void setDevActionsDisabled(boolean v) { devActionsDisabled = v; }
    public boolean getIgnoreParentEmergencyStaticStateLocked() { return Boolean.TRUE.equals(ignoreParentEmergencyStaticStateLocked); }
    public void setIgnoreParentEmergencyStaticStateLocked(boolean v) { ignoreParentEmergencyStaticStateLocked = v; }
    public boolean getIgnoreParentEmergencyStaticStateUnlocked() { return Boolean.TRUE.equals(ignoreParentEmergencyStaticStateUnlocked); }
    public void setIgnoreParentEmergencyStaticStateUnlocked(boolean v) { ignoreParentEmergencyStaticStateUnlocked = v; }
}
