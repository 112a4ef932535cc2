// Stand-in for the host platform's fluent builder of an event row.
package z9.db;

import java.util.Date;
import z9.om.dev.Dev;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtPartitionRef;

public class EvtBuilder {
    private final EvtCode code;
    private EvtDevRef devRef;
    private EvtAccountRef accountRef;
    private EvtPartitionRef partitionRef;
    private String data;

    public EvtBuilder(EvtCode code) { this.code = code; }

    public EvtBuilder evtDevRef(EvtDevRef ref) { devRef = ref; return this; }
    public EvtBuilder evtAccountRef(EvtAccountRef ref) { accountRef = ref; return this; }
    public EvtBuilder evtPartitionRef(EvtPartitionRef ref) { partitionRef = ref; return this; }
    public EvtBuilder data(String text) { data = text; return this; }

    // The dev's account and partition go with it unless refs were given.
    public EvtBuilder dev(Dev dev) {
        devRef = new EvtDevRef(dev);
        if (accountRef == null && dev.getAccount() != null) accountRef = new EvtAccountRef(dev.getAccount());
        if (partitionRef == null && dev.getPartition() != null) partitionRef = new EvtPartitionRef(dev.getPartition());
        return this;
    }

    boolean hasDev() { return devRef != null; }

    Evt build() {
        return new Evt(code, devRef == null ? null : devRef.getUnid(), devRef == null ? null : devRef.getExternalId(),
                accountRef == null ? null : accountRef.getUnid(), partitionRef == null ? null : partitionRef.getUnid(),
                data, new Date());
    }
}
