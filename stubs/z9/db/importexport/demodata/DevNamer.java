// Stand-in for the host platform's namer of new devs.
package z9.db.importexport.demodata;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import z9.db.UniqueNameHelper;
import z9.om.dev.Dev;

public class DevNamer {
    private final Session session;

    public DevNamer(Session session) { this.session = session; }

    // "<Kind> <n>" with the lowest n not yet taken.
    public void setSimpleName(Dev dev) {
        String kind = Hibernate.getClass(dev).getSimpleName();
        int n = 1;
        while (UniqueNameHelper.nameTaken(session, dev, kind + " " + n)) n++;
        dev.setName(kind + " " + n);
    }
}
