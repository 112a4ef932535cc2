// Stand-in for the host platform's data value delta.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;

public class DataDelta extends DevAspectStateDelta {
    public DataDelta(DevAspect aspect, String value) { super(aspect.name(), value, null); }
}
