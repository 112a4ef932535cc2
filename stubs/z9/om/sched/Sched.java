// Stand-in for the host platform's schedule entity.
package z9.om.sched;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.IntUnique;

@Entity
public class Sched implements IntUnique {
    @Id @GeneratedValue
    private Integer unid;
    @Version
    private int version;
    @OneToMany(mappedBy = "sched", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private Set<SchedElement> elements = new LinkedHashSet<>();

    public Integer getUnid() { return unid; }
    public int getVersion() { return version; }
    public Set<SchedElement> getElements() { return elements; }
}
