// Stand-in for the host platform's account entity.
package z9.om;

import javax.persistence.*;

@Entity
public class Account {
    @Id @GeneratedValue
    private Integer unid;

    public Integer getUnid() { return unid; }
}
