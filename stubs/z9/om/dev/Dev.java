// Stand-in for the host platform's dev entity (base of doors, controllers and other devices).
package z9.om.dev;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.IntUnique;
import z9.om.Node;
import z9.om.Partitioned;
import z9.om.partition.Partition;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Dev implements IntUnique, AccountLinked, Partitioned {
    @Id @GeneratedValue
    private Integer unid;
    @Version
    private int version;
    private String name;
    private String externalId;
    private String serialNum;
    private String address;
    private boolean enabled;
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;
    @Enumerated(EnumType.STRING)
    private DevType devType;
    @Enumerated(EnumType.STRING)
    private DevMod devMod;
    @Enumerated(EnumType.STRING)
    private DevSubType devSubType;
    @Enumerated(EnumType.STRING)
    private DevUse devUse;
    private String timeZone;
    private Boolean ignoreDaylightSavings;
    @ManyToOne
    private Dev physicalParent;
    @OneToMany(mappedBy = "physicalParent")
    private Set<Dev> physicalChildren = new LinkedHashSet<>();
    @ManyToOne
    private Account account;
    @ManyToOne
    private Node node;
    @ManyToOne
    private Partition partition;
    @Lob
    private DevConfig devConfig = new DevConfig();
    @Lob
    private DevModConfig devModConfig;

    public Integer getUnid() { return unid; }
    public int getVersion() { return version; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public String getSerialNum() { return serialNum; }
    public void setSerialNum(String serialNum) { this.serialNum = serialNum; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public boolean getEnabled() { return enabled; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
    public DevSubType getDevSubType() { return devSubType; }
    public void setDevSubType(DevSubType devSubType) { this.devSubType = devSubType; }
    public DevUse getDevUse() { return devUse; }
    public void setDevUse(DevUse devUse) { this.devUse = devUse; }
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
    public Boolean getIgnoreDaylightSavings() { return ignoreDaylightSavings; }
    public void setIgnoreDaylightSavings(Boolean v) { this.ignoreDaylightSavings = v; }
    public Dev getPhysicalParent() { return physicalParent; }
    public void setPhysicalParent(Dev physicalParent) { this.physicalParent = physicalParent; }
    public Set<Dev> getPhysicalChildren() { return physicalChildren; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public Node getNode() { return node; }
    public void setNode(Node node) { this.node = node; }
    public Partition getPartition() { return partition; }
    public void setPartition(Partition partition) { this.partition = partition; }
    public DevConfig getDevConfig() { return devConfig; }
    public DevModConfig getDevModConfig() { return devModConfig; }
    public void setDevModConfig(DevModConfig devModConfig) { this.devModConfig = devModConfig; }
}
