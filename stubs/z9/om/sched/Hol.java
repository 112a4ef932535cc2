// Stand-in for the host platform's holiday entity: numDays days from startDate, of one holiday type.
package z9.om.sched;

import java.time.LocalDate;
import javax.persistence.*;
import z9.om.IntUnique;

@Entity
public class Hol implements IntUnique {
    @Id @GeneratedValue
    private Integer unid;
    @Version
    private int version;
    @ManyToOne
    private HolType holType;
    private LocalDate startDate;
    private int numDays;

    public Integer getUnid() { return unid; }
    public int getVersion() { return version; }
    public HolType getHolType() { return holType; }
    public void setHolType(HolType holType) { this.holType = holType; }
    public LocalDate getStartDate() { return startDate; }
    public void setStartDate(LocalDate startDate) { this.startDate = startDate; }
    public int getNumDays() { return numDays; }
    public void setNumDays(int numDays) { this.numDays = numDays; }
}
