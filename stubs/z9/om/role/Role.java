// Stand-in for the host platform's role entity (reached through RolePrivBinding in HQL).
package z9.om.role;

import javax.persistence.*;

@Entity
public class Role {
    @Id @GeneratedValue
    private Integer unid;
}
