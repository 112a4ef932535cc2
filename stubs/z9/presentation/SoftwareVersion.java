// Stand-in for the host platform's product name and version.
package z9.presentation;

public final class SoftwareVersion {
    private SoftwareVersion() {}

    public static final String PRODUCT = System.getProperty("z9.product", "Z9 Example Host");
    public static final String VERSION = System.getProperty("z9.version", "1.0");
}
