// Stand-in for the host platform's dev models.
package z9.om.dev;

public enum DevMod {
    DOOR_ZK_OMNI(null), DOOR_ZK_OMNI_AC20(null), DOOR_ZK_OMNI_AC30(null),
    IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER(DevSubType.IO_CONTROLLER_INTEGRATION);

    private final DevSubType devSubType;

    DevMod(DevSubType devSubType) { this.devSubType = devSubType; }

    public DevSubType getDevSubType() { return devSubType; }
}
