// Stand-in for the host platform's dev platforms.
package z9.om.dev;

public enum DevPlatform {
    ZK_OMNI
}
