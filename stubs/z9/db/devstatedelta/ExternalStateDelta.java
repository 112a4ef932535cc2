// Stand-in for the host platform's external (free text) state delta.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;

public class ExternalStateDelta extends DevAspectStateDelta {
    public ExternalStateDelta(DevAspect aspect, String text) { super(aspect.name(), text, null); }
}
