// Stand-in for the host platform's privilege entity: access to some devs, on a schedule (null: always).
package z9.om.cred.priv;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.IntUnique;
import z9.om.dev.Dev;
import z9.om.sched.Sched;

@Entity
public class Priv implements IntUnique {
    @Id @GeneratedValue
    private Integer unid;
    @Version
    private int version;
    @ManyToOne
    private Sched sched;
    @ManyToMany
    private Set<Dev> devs = new LinkedHashSet<>();

    public Integer getUnid() { return unid; }
    public int getVersion() { return version; }
    public Sched getSched() { return sched; }
    public void setSched(Sched sched) { this.sched = sched; }
    public Set<Dev> getDevs() { return devs; }
}
