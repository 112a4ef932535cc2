// Stand-in for the host platform's partition entity.
package z9.om.partition;

import javax.persistence.*;

@Entity
@Table(name = "om_partition")
public class Partition {
    @Id @GeneratedValue
    private Integer unid;

    public Integer getUnid() { return unid; }
}
