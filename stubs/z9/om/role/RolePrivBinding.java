// Stand-in for the host platform's binding of a privilege to a role (queried by HQL).
package z9.om.role;

import javax.persistence.*;
import z9.om.cred.priv.Priv;

@Entity
public class RolePrivBinding {
    @Id @GeneratedValue
    private Integer unid;
    @ManyToOne
    private Role role;
    @ManyToOne
    private Priv priv;
}
