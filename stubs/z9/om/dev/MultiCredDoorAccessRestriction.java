// Stand-in for the host platform's rule that a door opens only for several creds together.
package z9.om.dev;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
public class MultiCredDoorAccessRestriction {
    @Id @GeneratedValue
    private Integer unid;
    @ElementCollection(fetch = FetchType.EAGER)
    private Set<MultiCredDoorAccessRestrictionElement> elements = new LinkedHashSet<>();

    public Integer getUnid() { return unid; }
    public Set<MultiCredDoorAccessRestrictionElement> getElements() { return elements; }
}
