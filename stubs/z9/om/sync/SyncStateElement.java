// Stand-in for the host platform's sync state row: what one destination last accepted of one object.
package z9.om.sync;

import javax.persistence.*;
import z9.om.dev.DevPlatform;

@Entity
@Table(name = "sync_object_state_tracker")
public class SyncStateElement {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) private Integer unid;
    @Enumerated(EnumType.STRING) private SyncDestinationType destinationType;
    private String destinationId;
    @Enumerated(EnumType.STRING) private DevPlatform devPlatform;
    private Integer accountUnid;
    // null for a primary element; else the unid of the element this linked one belongs to
    private Integer parentUnid;
    @Enumerated(EnumType.STRING) private SyncObjType objType;
    private Integer objUnid;
    private String objTag;
    private Integer objVersion;
    @Column(length = 1024) private String remoteTag;
    @Column(length = 1024) private String remoteExtra;

    protected SyncStateElement() {}

    public SyncStateElement(SyncDestinationType destinationType, String destinationId, DevPlatform devPlatform,
                            Integer accountUnid, Integer parentUnid, SyncObjType objType, Integer objUnid) {
        this.destinationType = destinationType;
        this.destinationId = destinationId;
        this.devPlatform = devPlatform;
        this.accountUnid = accountUnid;
        this.parentUnid = parentUnid;
        this.objType = objType;
        this.objUnid = objUnid;
    }

    public Integer getUnid() { return unid; }
    public Integer getParentUnid() { return parentUnid; }
    public SyncObjType getObjType() { return objType; }
    public Integer getObjUnid() { return objUnid; }
    public String getObjTag() { return objTag; }
    public void setObjTag(String objTag) { this.objTag = objTag; }
    public Integer getObjVersion() { return objVersion; }
    public void setObjVersion(Integer objVersion) { this.objVersion = objVersion; }
    public String getRemoteTag() { return remoteTag; }
    public void setRemoteTag(String remoteTag) { this.remoteTag = remoteTag; }
    public String getRemoteExtra() { return remoteExtra; }
    public void setRemoteExtra(String remoteExtra) { this.remoteExtra = remoteExtra; }
}
