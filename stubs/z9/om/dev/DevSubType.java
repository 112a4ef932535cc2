// Stand-in for the host platform's dev sub types.
package z9.om.dev;

public enum DevSubType {
    IO_CONTROLLER_INTEGRATION
}
