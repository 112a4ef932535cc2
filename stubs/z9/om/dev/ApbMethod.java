// Stand-in for the host platform's anti-passback methods.
package z9.om.dev;

public enum ApbMethod {
    DOOR
}
