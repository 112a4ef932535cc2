// Stand-in for the host platform's interface of domain objects that belong to a partition.
package z9.om;

import z9.om.partition.Partition;

public interface Partitioned {
    Partition getPartition();
}
