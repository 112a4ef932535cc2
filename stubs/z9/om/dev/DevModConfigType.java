// Stand-in for the host platform's kinds of dev model config.
package z9.om.dev;

public enum DevModConfigType {
    DOOR_ZK_OMNI
}
