// Stand-in for the host platform's door entity.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class Door extends Dev {
    @Embedded
    private DoorConfig doorConfig = new DoorConfig();

    public Door() { setDevType(DevType.DOOR); }

    // A door config whose columns are all null loads as null; it reads as an empty config.
    public DoorConfig getDoorConfig() {
        if (doorConfig == null) doorConfig = new DoorConfig();
        return doorConfig;
    }
}
