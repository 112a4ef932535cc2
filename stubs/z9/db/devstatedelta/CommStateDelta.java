// Stand-in for the host platform's comm state delta.
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.state.CommState;

public class CommStateDelta extends DevAspectStateDelta {
    public CommStateDelta(CommState state) { super("COMM", state, null); }
    public CommStateDelta(CommState state, EvtBuilder evt) { super("COMM", state, evt); }
}
