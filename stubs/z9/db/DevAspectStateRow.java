// Stand-in for the host platform's stored dev aspect state: one row per dev and aspect.
package z9.db;

import javax.persistence.*;

@Entity
@Table(name = "dev_aspect_state", uniqueConstraints = @UniqueConstraint(columnNames = {"devUnid", "aspect"}))
public class DevAspectStateRow {
    @Id @GeneratedValue
    private Integer unid;
    private int devUnid;
    private String aspect;
    @Column(name = "aspect_value", length = 4000)
    private String value;

    protected DevAspectStateRow() {}

    public DevAspectStateRow(int devUnid, String aspect) {
        this.devUnid = devUnid;
        this.aspect = aspect;
    }

    public String getAspect() { return aspect; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
