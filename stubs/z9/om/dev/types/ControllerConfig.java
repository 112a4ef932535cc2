// Stand-in for the host platform's controller settings (stored serialized with the controller).
package z9.om.dev.types;

import z9.om.api.DevCreationTemplateType;

public class ControllerConfig implements java.io.Serializable {
    private DevCreationTemplateType devCreationTemplateType;
    private String language;
    private boolean devInitiatesConnection;

    public DevCreationTemplateType getDevCreationTemplateType() { return devCreationTemplateType; }
    public void setDevCreationTemplateType(DevCreationTemplateType t) { this.devCreationTemplateType = t; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public boolean getDevInitiatesConnection() { return devInitiatesConnection; }
    public void setDevInitiatesConnection(boolean v) { this.devInitiatesConnection = v; }
}
