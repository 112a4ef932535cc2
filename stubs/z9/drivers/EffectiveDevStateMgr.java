// Stand-in for the host platform's view of the effective (policy-asserted) state of devices.
package z9.drivers;

import java.util.concurrent.ConcurrentHashMap;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorMode;

public class EffectiveDevStateMgr {
    private final ConcurrentHashMap<Integer, DoorMode> assertedDoorModes = new ConcurrentHashMap<>();

    // A null mode withdraws the assertion, so the door falls back to its default.
    public void assertDoorMode(int doorUnid, DoorMode mode) {
        if (mode == null) assertedDoorModes.remove(doorUnid);
        else assertedDoorModes.put(doorUnid, mode);
    }

    public DoorMode effectiveDoorMode(Door door, DoorMode defaultDoorMode) {
        DoorMode asserted = door.getUnid() == null ? null : assertedDoorModes.get(door.getUnid());
        return asserted != null ? asserted : defaultDoorMode;
    }
}
