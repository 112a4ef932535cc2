// Stand-in for the host platform's node entity (the server a dev is attached to).
package z9.om;

import javax.persistence.*;

@Entity
public class Node {
    @Id @GeneratedValue
    private Integer unid;
}
