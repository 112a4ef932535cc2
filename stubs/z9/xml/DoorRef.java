// Stand-in for the host platform's log formatter of a door reference.
package z9.xml;

import z9.om.dev.types.Door;

public class DoorRef extends DevRef {
    public DoorRef(Door door) { super("Door", door); }
}
