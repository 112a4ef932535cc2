// Stand-in for the host platform's helper that keeps dev names unique.
package z9.db;

import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.query.Query;
import z9.om.dev.Dev;

public final class UniqueNameHelper {
    private UniqueNameHelper() {}

    // Appends " 2", " 3", ... while another dev (stored, or an unsaved sibling) has the name.
    public static void ensureNameUnique_Dev(Dev dev, Session session) {
        String base = dev.getName();
        String name = base;
        for (int n = 2; nameTaken(session, dev, name); n++) name = base + " " + n;
        dev.setName(name);
    }

    public static boolean nameTaken(Session session, Dev dev, String name) {
        if (dev.getPhysicalParent() != null) {
            for (Dev sibling : dev.getPhysicalParent().getPhysicalChildren()) {
                if (sibling != dev && name.equals(sibling.getName())) return true;
            }
        }
        Query<Long> q = session.createQuery("select count(d) from Dev d where d.name = :name"
                + (dev.getUnid() == null ? "" : " and d.unid <> :unid"), Long.class).setParameter("name", name);
        if (dev.getUnid() != null) q.setParameter("unid", dev.getUnid());
        // unsaved new devs may hang off persistent parents: no auto flush here
        q.setHibernateFlushMode(FlushMode.MANUAL);
        return q.uniqueResult() > 0;
    }
}
