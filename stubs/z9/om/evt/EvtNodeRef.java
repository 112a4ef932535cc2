// Stand-in for the host platform's reference to the node (server) of an event.
package z9.om.evt;

public class EvtNodeRef implements java.io.Serializable {
    private final String name;

    public EvtNodeRef(String name) { this.name = name; }

    public String getName() { return name; }
}
