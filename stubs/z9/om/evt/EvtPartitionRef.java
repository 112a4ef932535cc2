// Stand-in for the host platform's reference to the partition of an event.
package z9.om.evt;

import z9.om.partition.Partition;

public class EvtPartitionRef implements java.io.Serializable {
    private final Integer unid;

    public EvtPartitionRef(Partition partition) { this.unid = partition.getUnid(); }

    public Integer getUnid() { return unid; }

    @Override
    public String toString() { return "EvtPartitionRef[unid=" + unid + "]"; }
}
