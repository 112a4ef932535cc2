// Stand-in for the host platform's factory of loggers named by their unobfuscated class name.
package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UnobfuscatedLoggerFactory {
    private UnobfuscatedLoggerFactory() {}

    public static Logger getLogger(Class<?> clazz, String packageName, String simpleName) {
        return LogManager.getLogger(packageName + "." + simpleName);
    }
}
