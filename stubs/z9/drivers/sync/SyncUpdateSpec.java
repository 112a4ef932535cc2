// Stand-in for the host platform's description of one sync state write (update or delete, plus linked children).
package z9.drivers.sync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import z9.om.IntUnique;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;

public class SyncUpdateSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    final boolean delete;
    final SyncObjType objType;
    final Integer objUnid;
    final String objTag;
    final Integer objVersion;
    String remoteTag;
    final String remoteExtra;
    private List<SyncUpdateSpec> children = new ArrayList<>();

    private SyncUpdateSpec(boolean delete, SyncObjType objType, Integer objUnid, String objTag, Integer objVersion,
                           String remoteTag, String remoteExtra) {
        this.delete = delete;
        this.objType = objType;
        this.objUnid = objUnid;
        this.objTag = objTag;
        this.objVersion = objVersion;
        this.remoteTag = remoteTag;
        this.remoteExtra = remoteExtra;
    }

    // The object's tag is its sub-type, when it has one.
    public static SyncUpdateSpec buildUpdate(IntUnique o, String remoteTag, String remoteExtra) {
        SyncObjSubType subType = SyncObjSubType.forObjectIfSyncObj(o);
        return new SyncUpdateSpec(false, SyncObjType.forClass(o.getClass()), o.getUnid(),
                subType == null ? null : subType.name(), o.getVersion(), remoteTag, remoteExtra);
    }

    public static SyncUpdateSpec buildUpdate(SyncObjType objType, int objUnid, String objTag, int objVersion,
                                             String remoteTag, String remoteExtra) {
        return new SyncUpdateSpec(false, objType, objUnid, objTag, objVersion, remoteTag, remoteExtra);
    }

    public static SyncUpdateSpec buildDelete(Class<?> clazz, int objUnid) {
        return new SyncUpdateSpec(true, SyncObjType.forClass(clazz), objUnid, null, null, null, null);
    }

    public SyncObjType getObjType() { return objType; }
    public Integer getObjUnid() { return objUnid; }
    public Integer getObjVersion() { return objVersion; }
    public String getRemoteTag() { return remoteTag; }
    public void setRemoteTag(String remoteTag) { this.remoteTag = remoteTag; }
    public List<SyncUpdateSpec> getChildren() { return children; }
    public void setChildren(List<SyncUpdateSpec> children) { this.children = children; }

    @Override
    public String toString() {
        return "SyncUpdateSpec[" + (delete ? "DELETE " : "UPDATE ") + objType + " " + objUnid
                + (delete ? "" : " v" + objVersion + " tag=" + remoteTag) + (children.isEmpty() ? "" : " children=" + children) + "]";
    }
}
