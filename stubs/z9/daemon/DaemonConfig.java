// Stand-in for the host platform's daemon configuration.
package z9.daemon;

import z9.config.SoftwareUpdateConfig;
import z9.config.ZkOmniDriverConfig;

public class DaemonConfig {
    private String jdbcUrl = "jdbc:h2:mem:z9;DB_CLOSE_DELAY=-1";
    private ZkOmniDriverConfig zkOmniDriverConfig;
    private SoftwareUpdateConfig softwareUpdateConfig;

    public String getJdbcUrl() { return jdbcUrl; }
    public void setJdbcUrl(String jdbcUrl) { this.jdbcUrl = jdbcUrl; }
    public ZkOmniDriverConfig getZkOmniDriverConfig() { return zkOmniDriverConfig; }
    public void setZkOmniDriverConfig(ZkOmniDriverConfig c) { this.zkOmniDriverConfig = c; }
    public SoftwareUpdateConfig getSoftwareUpdateConfig() { return softwareUpdateConfig; }
    public void setSoftwareUpdateConfig(SoftwareUpdateConfig c) { this.softwareUpdateConfig = c; }
}
