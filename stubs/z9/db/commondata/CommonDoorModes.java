// Stand-in for the host platform's common door modes.
package z9.db.commondata;

import z9.om.dev.types.DoorMode;
import z9.om.evt.EvtCode;

public final class CommonDoorModes {
    private CommonDoorModes() {}

    public static DoorMode BIO_ONLY_OR_CARD_ONLY() {
        DoorMode m = new DoorMode();
        m.setBioOnly(true);
        m.setCardOnly(true);
        return m;
    }

    public static DoorMode BIO_ONLY_OR_CARD_ONLY_OR_UNIQUE_PIN() {
        DoorMode m = BIO_ONLY_OR_CARD_ONLY();
        m.setUniquePin(true);
        return m;
    }

    public static EvtCode doorModeToEvtCode(DoorMode mode) {
        if (mode.isStaticLocked()) return EvtCode.DOOR_MODE_STATIC_LOCKED;
        if (mode.isStaticUnlocked()) return EvtCode.DOOR_MODE_STATIC_UNLOCKED;
        return EvtCode.DOOR_MODE_ACCESS_CONTROLLED;
    }
}
