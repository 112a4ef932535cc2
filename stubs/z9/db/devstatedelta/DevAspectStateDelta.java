// Stand-in for the host platform's change to one dev aspect state (base of all deltas).
package z9.db.devstatedelta;

import z9.db.EvtBuilder;

public abstract class DevAspectStateDelta {
    private final String aspectKey;
    private final String value;
    private final EvtBuilder evtBuilder;

    // aspectKey names the row (a DevAspect name or a fixed key); value null clears the state.
    protected DevAspectStateDelta(String aspectKey, Object value, EvtBuilder evtBuilder) {
        this.aspectKey = aspectKey;
        this.value = value == null ? null : (value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
        this.evtBuilder = evtBuilder;
    }

    public String getAspectKey() { return aspectKey; }
    public String getValue() { return value; }
    public EvtBuilder getEvtBuilder() { return evtBuilder; }
}
