// Stand-in for the host platform's settings common to all devs (stored serialized with the dev).
package z9.om.dev;

import z9.om.api.DevCreationTemplateType;

public class DevConfig implements java.io.Serializable {
    private DevCreationTemplateType devCreationTemplateType;

    public DevCreationTemplateType getDevCreationTemplateType() { return devCreationTemplateType; }
    public void setDevCreationTemplateType(DevCreationTemplateType t) { this.devCreationTemplateType = t; }
}
