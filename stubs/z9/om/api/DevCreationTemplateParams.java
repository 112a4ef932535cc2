// Stand-in for the host platform's parameters of a dev creation template.
package z9.om.api;

import java.util.List;
import org.hibernate.Session;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;

public class DevCreationTemplateParams {
    private final DevCreationTemplateType type;
    private Integer quantity;
    private List<String> doorNames;
    private List<Boolean> doorsEnabled;
    private String name;
    private String serialNum;
    private String externalId;
    private DevMod devMod;
    private String timeZone;

    public DevCreationTemplateParams(DevCreationTemplateType type) { this.type = type; }

    public DevCreationTemplateType getType() { return type; }
    public Integer getQuantity() { return quantity; }
    public void setQuantity(Integer quantity) { this.quantity = quantity; }
    public List<String> getDoorNames() { return doorNames; }
    public void setDoorNames(List<String> doorNames) { this.doorNames = doorNames; }
    public void setDoorsEnabled(List<Boolean> doorsEnabled) { this.doorsEnabled = doorsEnabled; }
    public void setName(String name) { this.name = name; }
    public String getSerialNum() { return serialNum; }
    public void setSerialNum(String serialNum) { this.serialNum = serialNum; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }

    // A door is enabled unless doorsEnabled says otherwise for its index.
    public boolean isDoorEnabledAt(int index) {
        return doorsEnabled == null || index >= doorsEnabled.size() || !Boolean.FALSE.equals(doorsEnabled.get(index));
    }

    // Copies the set params onto the dev; unset params leave the dev's values alone.
    public void applyTo(Dev dev, Session session) {
        // A template makes devs of its type's platform.
        dev.setDevPlatform(type.getDevPlatform());
        if (name != null) dev.setName(name);
        if (serialNum != null) dev.setSerialNum(serialNum);
        if (externalId != null) dev.setExternalId(externalId);
        if (devMod != null) dev.setDevMod(devMod);
        if (timeZone != null) dev.setTimeZone(timeZone);
    }
}
