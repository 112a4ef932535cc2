// Stand-in for the host platform's coordinator of drivers across daemon instances.
package z9.daemon;

import java.util.concurrent.ConcurrentHashMap;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.drivers.redis.DistributedCache;
import z9.om.dev.DevPlatform;

public class DriverCoordinator {
    // Null: no distributed cache is configured, so drivers use a local one.
    private DistributedCache distributedCache;
    private final ConcurrentHashMap<String, DriverManagedStateDistributor> distributors = new ConcurrentHashMap<>();

    public DistributedCache getDistributedCache() { return distributedCache; }
    public void setDistributedCache(DistributedCache distributedCache) { this.distributedCache = distributedCache; }

    // One distributor per platform and driver class; its claims are owned by this daemon instance.
    public DriverManagedStateDistributor getDriverManagedStateDistributor(DevPlatform platform, String driverClassName) {
        return distributors.computeIfAbsent(platform + "/" + driverClassName,
                k -> new DriverManagedStateDistributor(k + "@" + Integer.toHexString(System.identityHashCode(this)), 30_000));
    }
}
