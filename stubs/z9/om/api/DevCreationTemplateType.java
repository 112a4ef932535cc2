// Stand-in for the host platform's kinds of dev creation templates.
package z9.om.api;

public enum DevCreationTemplateType {
    DOOR_ZK_OMNI, IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER
}
