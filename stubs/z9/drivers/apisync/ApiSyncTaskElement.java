// Stand-in for the host platform's unit of sync work: an element, its object and the API payloads built for it.
package z9.drivers.apisync;

import z9.drivers.sync.SyncUpdateSpec;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;

public class ApiSyncTaskElement {
    private final SyncStateElement syncStateElement;
    private final SyncObjType syncObjType;
    private final Integer objUnid;
    private final Object obj;
    private final SyncUpdateSpec syncUpdateSpec;
    private Object apiUpdate;
    private Object apiDelete;

    public ApiSyncTaskElement(SyncStateElement syncStateElement, SyncObjType syncObjType, Class<?> pojoClass,
                              Integer objUnid, Object obj, SyncUpdateSpec syncUpdateSpec) {
        this.syncStateElement = syncStateElement;
        this.syncObjType = syncObjType;
        this.objUnid = objUnid;
        this.obj = obj;
        this.syncUpdateSpec = syncUpdateSpec;
    }

    public SyncStateElement getSyncStateElement() { return syncStateElement; }
    public SyncObjType getSyncObjType() { return syncObjType; }
    public Integer getObjUnid() { return objUnid; }
    public Object getObj() { return obj; }
    public SyncUpdateSpec getSyncUpdateSpec() { return syncUpdateSpec; }
    public Object getApiUpdate() { return apiUpdate; }
    public void setApiUpdate(Object apiUpdate) { this.apiUpdate = apiUpdate; }
    public Object getApiDelete() { return apiDelete; }
    public void setApiDelete(Object apiDelete) { this.apiDelete = apiDelete; }
}
