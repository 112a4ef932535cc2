// Stand-in for the host platform's log formatting helpers.
package z9.util;

import z9.db.Evt;
import z9.om.dev.types.DoorMode;
import z9.om.policy.DevAspectStatePolicyAssertion;

public final class Logging {
    private Logging() {}

    public static String evtToString(Evt evt) {
        return evt.getCode() + " dev=" + evt.getDevUnid() + "/" + evt.getDevExternalId()
                + (evt.getAccountUnid() == null ? "" : " account=" + evt.getAccountUnid())
                + (evt.getData() == null ? "" : " data=" + evt.getData()) + " time=" + evt.getTime();
    }

    public static String doorModeToString(DoorMode mode) {
        return mode == null ? "null" : mode.toString();
    }

    public static String devAspectStatePolicyAssertionToString(DevAspectStatePolicyAssertion a) {
        return "doorMode=" + doorModeToString(a.getDoorMode()) + " fromSchedLevel=" + a.getDoorModeFromSchedLevel()
                + " reset=" + a.isDoorModeReset() + " devs=" + a.getDevExpression();
    }
}
