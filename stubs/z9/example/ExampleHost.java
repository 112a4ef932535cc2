// Stand-in for the host platform's daemon: a short example host that starts the driver as the host does.
package z9.example;

import java.util.concurrent.CountDownLatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import z9.config.KeystoreConfig;
import z9.config.WebServerConfig;
import z9.config.ZkOmniDriverConfig;
import z9.daemon.DaemonConfig;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.drivers.DriverBase;
import z9.drivers.diagnostics.HealthCheckHandler;
import z9.om.dev.DevPlatform;
import z9.platform.DevPlatformMgr;

public class ExampleHost {
    public static final String DRIVER_CLASS = "z9.drivers.zkteco.omni.ZkOmniDriver";
    public static final String DEFAULT_JDBC_URL = "jdbc:h2:mem:z9;DB_CLOSE_DELAY=-1";
    private static final Logger logger = LogManager.getLogger(ExampleHost.class);

    private final Z9DaemonGlobals globals;
    private final DbFacade dbFacade;
    private final DriverBase driver;
    private final HealthCheckHandler.Check healthCheck;

    private ExampleHost(Z9DaemonGlobals globals, DbFacade dbFacade, DriverBase driver) {
        this.globals = globals;
        this.dbFacade = dbFacade;
        this.driver = driver;
        this.healthCheck = driver::healthCheck;
    }

    public Z9DaemonGlobals getGlobals() { return globals; }
    public DbFacade getDbFacade() { return dbFacade; }
    public DriverBase getDriver() { return driver; }

    // Settings: z9.listenPort (0: the driver's 7100), z9.useHttps, z9.keystore, z9.keystorePassword, z9.jdbcUrl;
    // args [listenPort [jdbcUrl]] are read when the properties are absent.
    public static void main(String[] args) throws InterruptedException {
        DaemonConfig config = new DaemonConfig();
        config.setJdbcUrl(System.getProperty("z9.jdbcUrl", args.length > 1 ? args[1] : DEFAULT_JDBC_URL));
        WebServerConfig web = new WebServerConfig();
        web.setListenPort(Integer.parseInt(System.getProperty("z9.listenPort", args.length > 0 ? args[0] : "0")));
        web.setUseHttps(Boolean.parseBoolean(System.getProperty("z9.useHttps", "false")));
        if (System.getProperty("z9.keystore") != null) {
            KeystoreConfig keystore = new KeystoreConfig();
            keystore.setKeystore(System.getProperty("z9.keystore"));
            keystore.setKeystorePassword(System.getProperty("z9.keystorePassword", "changeit"));
            web.setKeystoreConfig(keystore);
        }
        config.setZkOmniDriverConfig(driverConfig(web));

        ExampleHost host;
        try {
            host = start(config);
        } catch (Exception e) {
            System.err.println("The driver refused to start: " + e.getMessage());
            System.exit(1);
            return;
        }
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { host.stop(); stopped.countDown(); }));
        stopped.await();
    }

    private static ZkOmniDriverConfig driverConfig(WebServerConfig web) {
        ZkOmniDriverConfig driverConfig = new ZkOmniDriverConfig();
        driverConfig.setWebServerConfig(web);
        return driverConfig;
    }

    // For tests: HTTP on the given port over the given database.
    public static ExampleHost start(int port, String jdbcUrl) throws Exception {
        DaemonConfig config = new DaemonConfig();
        config.setJdbcUrl(jdbcUrl);
        WebServerConfig web = new WebServerConfig();
        web.setListenPort(port);
        config.setZkOmniDriverConfig(driverConfig(web));
        return start(config);
    }

    public static ExampleHost start(DaemonConfig config) throws Exception {
        Z9DaemonGlobals globals = new Z9DaemonGlobals(config);
        DbFacade dbFacade = new DbFacade(logger, globals);
        DevPlatformMgr.registerDevPlatform(DevPlatform.ZK_OMNI);
        // The host knows its drivers by class name only.
        DriverBase driver = (DriverBase) Class.forName(DRIVER_CLASS).getDeclaredConstructor().newInstance();
        ExampleHost host = new ExampleHost(globals, dbFacade, driver);
        try {
            driver.run(globals, new ThreadGroup("driver " + DRIVER_CLASS));
        } catch (Exception e) {
            host.stop();
            throw e;
        }
        globals.getHealthCheckHandler().addCheck(host.healthCheck);
        logger.info("Started " + DRIVER_CLASS);
        return host;
    }

    public void stop() {
        globals.getHealthCheckHandler().removeCheck(healthCheck);
        driver.stop();
        try {
            driver.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
