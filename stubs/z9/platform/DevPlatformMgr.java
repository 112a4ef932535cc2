// Stand-in for the host platform's registry of enabled device platforms.
package z9.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import z9.om.dev.DevPlatform;

public final class DevPlatformMgr {
    private DevPlatformMgr() {}

    private static final Set<DevPlatform> registered = ConcurrentHashMap.newKeySet();

    public static void registerDevPlatform(DevPlatform platform) { registered.add(platform); }

    public static void verifyDevPlatformsContains(DevPlatform platform) {
        if (!registered.contains(platform))
            throw new IllegalStateException("Device platform " + platform + " is not registered with this host");
    }
}
