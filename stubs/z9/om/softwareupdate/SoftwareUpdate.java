// Stand-in for the host platform's firmware bundle entity.
package z9.om.softwareupdate;

import java.io.File;
import javax.persistence.*;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;

@Entity
public class SoftwareUpdate {
    @Id @GeneratedValue
    private Integer unid;
    private String filename;
    private String path;
    private String versionNumber;
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;
    @Enumerated(EnumType.STRING)
    private DevType devType;
    @Enumerated(EnumType.STRING)
    private DevMod devMod;

    // "<devPlatform ordinal>/<devType ordinal>/<devMod ordinal>", 0 for a null value.
    public static String getDefaultPath(SoftwareUpdate su) {
        return ord(su.devPlatform) + File.separator + ord(su.devType) + File.separator + ord(su.devMod);
    }

    private static int ord(Enum<?> e) { return e == null ? 0 : e.ordinal(); }

    public Integer getUnid() { return unid; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getVersionNumber() { return versionNumber; }
    public void setVersionNumber(String versionNumber) { this.versionNumber = versionNumber; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
}
