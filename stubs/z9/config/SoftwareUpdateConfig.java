// Stand-in for the host platform's software update settings.
package z9.config;

public class SoftwareUpdateConfig {
    private String softwareUpdatePath;

    public String getSoftwareUpdatePath() { return softwareUpdatePath; }
    public void setSoftwareUpdatePath(String softwareUpdatePath) { this.softwareUpdatePath = softwareUpdatePath; }
}
