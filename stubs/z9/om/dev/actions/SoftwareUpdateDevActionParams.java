// Stand-in for the host platform's parameters of a dev software update.
package z9.om.dev.actions;

import z9.om.softwareupdate.SoftwareUpdate;

public class SoftwareUpdateDevActionParams {
    private SoftwareUpdate softwareUpdate;

    public SoftwareUpdateDevActionParams(SoftwareUpdate softwareUpdate) { this.softwareUpdate = softwareUpdate; }

    public SoftwareUpdate getSoftwareUpdate() { return softwareUpdate; }
}
