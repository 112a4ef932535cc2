// Stand-in for the host platform's log formatter of a controller reference.
package z9.xml;

import z9.om.dev.types.Controller;

public class ControllerRef extends DevRef {
    public ControllerRef(Controller controller) { super("Controller", controller); }
}
