// Stand-in for the host platform's licence checks: holds no licence; only a test's own grant passes.
package z9.license;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import z9.om.Account;
import z9.om.dev.DevPlatform;

public final class LicenseFacade {
    private LicenseFacade() {}

    private static final Set<DevPlatform> granted = ConcurrentHashMap.newKeySet();

    // For tests only; no start, setting, example or main code calls it.
    public static void grantForTest(DevPlatform platform) { granted.add(platform); }

    public static void revokeForTest(DevPlatform platform) { granted.remove(platform); }

    public static void verifyDevPlatformForDriver(DevPlatform platform) {
        if (!granted.contains(platform))
            throw new SecurityException("No licence for device platform " + platform + ": the driver may not run");
    }

    public static void verifyDevPlatform(DevPlatform platform, Account account) {
        if (!granted.contains(platform))
            throw new SecurityException("No licence for device platform " + platform
                    + (account == null ? "" : " (account " + account.getUnid() + ")"));
    }
}
