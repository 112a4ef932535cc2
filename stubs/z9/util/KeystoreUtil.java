// Stand-in for the host platform's keystore helper: makes a self-signed keystore with the JDK's keytool.
package z9.util;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import z9.config.KeystoreConfig;

public final class KeystoreUtil {
    private KeystoreUtil() {}

    public static synchronized void generateKeystoreIfMissing(KeystoreConfig config) throws Exception {
        File file = new File(config.getKeystore());
        if (file.exists()) return;
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String password = config.getKeystorePassword();
        Process p = new ProcessBuilder(List.of(keytool, "-genkeypair", "-noprompt",
                "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", password, "-keypass", password,
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1"))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new IllegalStateException("keytool failed for " + file + ": " + out);
    }
}
