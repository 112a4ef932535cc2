// Stand-in for the host platform's kinds of dev creation templates.
package z9.om.api;

import z9.om.dev.DevPlatform;

public enum DevCreationTemplateType {
    DOOR_ZK_OMNI(DevPlatform.ZK_OMNI), IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER(DevPlatform.ZK_OMNI);

    private final DevPlatform devPlatform;

    DevCreationTemplateType(DevPlatform devPlatform) { this.devPlatform = devPlatform; }

    public DevPlatform getDevPlatform() { return devPlatform; }
}
