// Stand-in for the host platform's record of changes that may alter the time zone doors inherit.
package z9.drivers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import org.hibernate.Criteria;
import org.hibernate.Session;
import z9.db.DbChange;
import z9.om.dev.Dev;

public class InheritedTimeZoneChanges {
    private final Set<Integer> changedDevUnids = new HashSet<>();

    // A door inherits its time zone from itself or its physical parents, so any changed Dev may alter it.
    public void record(DbChange change) {
        if (Dev.class.isAssignableFrom(change.getClazz())) changedDevUnids.add(change.getUnid());
    }

    // The devs the criteria select that are, or sit below, a changed Dev.
    @SuppressWarnings("unchecked")
    public <T> List<T> findReached(Session session, Supplier<Criteria> criteria) {
        List<T> reached = new ArrayList<>();
        if (changedDevUnids.isEmpty()) return reached;
        for (Object o : criteria.get().list())
            for (Dev d = (Dev) o; d != null; d = d.getPhysicalParent())
                if (changedDevUnids.contains(d.getUnid())) {
                    reached.add((T) o);
                    break;
                }
        return reached;
    }
}
