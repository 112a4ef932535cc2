// Stand-in for the host platform's access rules for a cred.
package z9.drivers.access;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.hibernate.Hibernate;
import z9.om.cred.Cred;
import z9.om.cred.priv.CredHolderPrivBinding;
import z9.om.cred.priv.CredPrivBinding;
import z9.om.cred.priv.Priv;
import z9.om.dev.Dev;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorMode;

public class AccessTransaction {
    // A cred takes the modifiers of the door modes its privileges reach: firstCredUnlock when an enabled cred
    // holds an unexpired privilege (its own or its holder's) on a door, or a dev above one, whose default mode has it.
    public static DoorAccessModifiers getDoorAccessModifiers(Cred cred) {
        List<Priv> privs = new ArrayList<>();
        Date now = new Date();
        for (CredPrivBinding b : cred.getPrivBindings())
            if (b.getExpires() == null || b.getExpires().after(now)) privs.add(b.getPriv());
        if (cred.getCredHolder() != null)
            for (CredHolderPrivBinding b : cred.getCredHolder().getPrivBindings()) privs.add(b.getPriv());
        boolean firstCredUnlock = false;
        for (Priv p : privs)
            if (p != null) for (Dev d : p.getDevs()) firstCredUnlock |= reachesFirstCredUnlockDoor(d);
        return new DoorAccessModifiers(cred.getEnabled() && firstCredUnlock);
    }

    private static boolean reachesFirstCredUnlockDoor(Dev dev) {
        dev = (Dev) Hibernate.unproxy(dev);
        if (dev instanceof Door) {
            DoorMode mode = ((Door) dev).getDoorConfig().getDefaultDoorMode();
            if (mode != null && Boolean.TRUE.equals(mode.getFirstCredUnlock())) return true;
        }
        for (Dev child : dev.getPhysicalChildren()) if (reachesFirstCredUnlockDoor(child)) return true;
        return false;
    }
}
