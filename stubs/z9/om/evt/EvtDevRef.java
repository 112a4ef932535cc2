// Stand-in for the host platform's reference to the dev of an event.
package z9.om.evt;

import java.util.Objects;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;

public class EvtDevRef implements java.io.Serializable {
    private Integer unid;
    private String externalId;
    private DevMod devMod;
    private DevPlatform devPlatform;
    private DevType devType;

    public EvtDevRef() {}

    public EvtDevRef(Dev dev) {
        if (dev == null) return;
        unid = dev.getUnid();
        externalId = dev.getExternalId();
        devMod = dev.getDevMod();
        devPlatform = dev.getDevPlatform();
        devType = dev.getDevType();
    }

    public Integer getUnid() { return unid; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EvtDevRef)) return false;
        EvtDevRef r = (EvtDevRef) o;
        return Objects.equals(unid, r.unid) && Objects.equals(externalId, r.externalId) && devMod == r.devMod
                && devPlatform == r.devPlatform && devType == r.devType;
    }

    @Override
    public int hashCode() { return Objects.hash(unid, externalId, devMod, devPlatform, devType); }

    @Override
    public String toString() { return "EvtDevRef[unid=" + unid + " externalId=" + externalId + " devMod=" + devMod + "]"; }
}
