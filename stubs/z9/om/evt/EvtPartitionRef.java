// Stand-in for the host platform's reference to the partition of an event.
package z9.om.evt;

import java.util.Objects;
import z9.om.partition.Partition;

public class EvtPartitionRef implements java.io.Serializable {
    private final Integer unid;

    public EvtPartitionRef(Partition partition) { this.unid = partition.getUnid(); }

    public Integer getUnid() { return unid; }

    @Override
    public boolean equals(Object o) { return o instanceof EvtPartitionRef && Objects.equals(unid, ((EvtPartitionRef) o).unid); }

    @Override
    public int hashCode() { return Objects.hashCode(unid); }

    @Override
    public String toString() { return "EvtPartitionRef[unid=" + unid + "]"; }
}
