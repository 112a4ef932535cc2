// Stand-in for the host platform's card data layout entity.
package z9.om.cred.datalayout;

import javax.persistence.*;
import z9.om.IntUnique;
import z9.om.cred.dataformat.DataFormat;

@Entity
public class DataLayout implements IntUnique {
    @Id @GeneratedValue
    private Integer unid;
    @Version
    private int version;
    @ManyToOne
    private DataFormat dataFormat;
    private boolean enabled;

    public Integer getUnid() { return unid; }
    public int getVersion() { return version; }
    public DataFormat getDataFormat() { return dataFormat; }
    public void setDataFormat(DataFormat dataFormat) { this.dataFormat = dataFormat; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
