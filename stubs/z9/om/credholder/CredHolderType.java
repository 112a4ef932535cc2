// Stand-in for the host platform's cred holder type entity.
package z9.om.credholder;

import javax.persistence.*;

@Entity
public class CredHolderType {
    @Id @GeneratedValue
    private Integer unid;

    public Integer getUnid() { return unid; }
}
