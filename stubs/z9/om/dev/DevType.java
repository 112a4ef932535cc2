// Stand-in for the host platform's dev types.
package z9.om.dev;

public enum DevType {
    DOOR, CONTROLLED_AREA
}
