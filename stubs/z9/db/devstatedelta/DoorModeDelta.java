// Stand-in for the host platform's door mode delta.
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.types.DoorMode;

public class DoorModeDelta extends DevAspectStateDelta {
    public DoorModeDelta(DoorMode mode, EvtBuilder evt) { super("DOOR_MODE", mode, evt); }
}
