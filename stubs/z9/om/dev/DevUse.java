// Stand-in for the host platform's dev uses.
package z9.om.dev;

public enum DevUse {
    IO_CONTROLLER_SECONDARY
}
