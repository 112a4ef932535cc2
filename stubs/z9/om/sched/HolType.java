// Stand-in for the host platform's holiday type entity.
package z9.om.sched;

import javax.persistence.*;
import z9.om.IntUnique;

@Entity
public class HolType implements IntUnique {
    @Id @GeneratedValue
    private Integer unid;
    @Version
    private int version;

    public Integer getUnid() { return unid; }
    public int getVersion() { return version; }
}
