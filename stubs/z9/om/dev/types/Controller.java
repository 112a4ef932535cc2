// Stand-in for the host platform's controller entity.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.dev.Dev;

@Entity
public class Controller extends Dev {
    @Lob
    private ControllerConfig controllerConfig = new ControllerConfig();

    public ControllerConfig getControllerConfig() { return controllerConfig; }
}
