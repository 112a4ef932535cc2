// Stand-in for the host platform's schedule interval: minutes of day [start, stop) on weekdays and holiday types.
package z9.om.sched;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
public class SchedElement {
    @Id @GeneratedValue
    private Integer unid;
    @ManyToOne
    private Sched sched;
    // java.time.DayOfWeek values, Monday 1 .. Sunday 7
    @ElementCollection(fetch = FetchType.EAGER)
    private Set<Integer> days = new LinkedHashSet<>();
    @ManyToMany
    private Set<HolType> holTypes = new LinkedHashSet<>();
    private int start;
    private int stop;

    public SchedElement() {}
    public SchedElement(Sched sched, int start, int stop) { this.sched = sched; this.start = start; this.stop = stop; }

    public Set<Integer> getDays() { return days; }
    public Set<HolType> getHolTypes() { return holTypes; }
    public int getStart() { return start; }
    public int getStop() { return stop; }
}
