// Stand-in for the host platform's card data format entity (base of the format kinds).
package z9.om.cred.dataformat;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.IntUnique;
import z9.om.cred.datalayout.DataLayout;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class DataFormat implements IntUnique {
    @Id @GeneratedValue
    private Integer unid;
    @Version
    private int version;
    private String name;
    @OneToMany(mappedBy = "dataFormat")
    private Set<DataLayout> dataLayouts = new LinkedHashSet<>();

    public Integer getUnid() { return unid; }
    public int getVersion() { return version; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Set<DataLayout> getDataLayouts() { return dataLayouts; }
}
