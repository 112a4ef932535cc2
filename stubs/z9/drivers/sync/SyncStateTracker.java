// Stand-in for the host platform's sync state tracker: which objects one destination has, per SyncStateElement rows.
package z9.drivers.sync;

import java.io.Serializable;
import java.util.*;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.query.Query;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.IntUnique;
import z9.om.cred.Cred;
import z9.om.dev.DevPlatform;
import z9.om.sync.SyncDestinationType;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;

public class SyncStateTracker implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LogManager.getLogger(SyncStateTracker.class);

    private final SyncDestinationType destinationType;
    private final String destinationId;
    private final Integer accountUnid;
    private final DevPlatform devPlatform;
    private final String logPrefix;

    public SyncStateTracker(SyncDestinationType destinationType, String destinationId, Integer accountUnid,
                            DevPlatform devPlatform, String logPrefix) {
        this.destinationType = destinationType;
        this.destinationId = destinationId;
        this.accountUnid = accountUnid;
        this.devPlatform = devPlatform;
        this.logPrefix = logPrefix;
    }

    // Persists the tracker's header row (an element without objType) when it has none yet.
    public void open(Session session) {
        if (!elements(session, "e.objType is null", null).isEmpty()) return;
        beginIfNotActive(session);
        session.save(newElement(null, null, null));
    }

    // The account filter: an object of another account fails; objects without an account pass.
    public boolean passesFilters(Object o) {
        if (accountUnid == null || !(o instanceof AccountLinked)) return true;
        Account account = ((AccountLinked) o).getAccount();
        return account == null || accountUnid.equals(account.getUnid());
    }

    public void execute(Session session, List<SyncUpdateSpec> specs) {
        for (SyncUpdateSpec spec : specs) execute(session, spec);
    }

    public void execute(Session session, SyncUpdateSpec spec) {
        beginIfNotActive(session);
        SyncStateElement e = getPrimarySyncStateElement(session, spec.objType, spec.objUnid);
        if (spec.delete) {
            if (e != null) remove(session, e);
            return;
        }
        e = write(session, e, null, spec);
        if (spec.getChildren().isEmpty()) return;
        // The children replace the element's linked elements.
        Map<String, SyncStateElement> linked = new HashMap<>();
        for (SyncStateElement c : linkedOf(session, e)) linked.put(c.getObjType() + ":" + c.getObjUnid(), c);
        for (SyncUpdateSpec child : spec.getChildren()) {
            SyncStateElement c = linked.remove(child.objType + ":" + child.objUnid);
            if (!child.delete) write(session, c, e.getUnid(), child);
            else if (c != null) session.delete(c);
        }
        for (SyncStateElement stale : linked.values()) session.delete(stale);
    }

    public SyncStateElement getSyncStateElement_MatchingObjUnid(Session session, SyncObjType type, int objUnid) {
        // The primary element when there is one, else a linked one.
        SyncStateElement found = null;
        for (SyncStateElement e : elements(session, "e.objType = :type and e.objUnid = :objUnid", Map.of("type", type, "objUnid", objUnid)))
            if (found == null || e.getParentUnid() == null) found = e;
        return found;
    }

    public SyncStateElement getPrimarySyncStateElement(Session session, SyncObjType type, int objUnid) {
        List<SyncStateElement> l = elements(session, "e.parentUnid is null and e.objType = :type and e.objUnid = :objUnid",
                Map.of("type", type, "objUnid", objUnid));
        return l.isEmpty() ? null : l.get(0);
    }

    public List<SyncStateElement> getPrimarySyncStateElements(Session session, SyncObjType type, Set<Integer> objUnids) {
        List<SyncStateElement> result = new ArrayList<>();
        for (SyncStateElement e : getSyncStateElements_AllForType(session, type))
            if (objUnids.contains(e.getObjUnid())) result.add(e);
        return result;
    }

    public List<SyncStateElement> getSyncStateElements_AllForType(Session session, SyncObjType type) {
        return elements(session, "e.parentUnid is null and e.objType = :type order by e.objUnid", Map.of("type", type));
    }

    public List<SyncStateElement> getSyncStateElements_MatchingRemoteTag(Session session, SyncObjType type, int max, String remoteTag) {
        List<SyncStateElement> l = elements(session, "e.parentUnid is null and e.objType = :type and e.remoteTag = :tag order by e.objUnid",
                Map.of("type", type, "tag", remoteTag));
        return l.subList(0, Math.min(l.size(), limit(max)));
    }

    // Elements whose object is present, passes the filters and is at the element's version.
    public List<SyncStateElement> getSyncStateElements_NoChange(Session session, SyncObjType type, int max) {
        Map<Integer, IntUnique> objects = objects(session, type);
        List<SyncStateElement> result = new ArrayList<>();
        for (SyncStateElement e : getSyncStateElements_AllForType(session, type)) {
            IntUnique o = objects.get(e.getObjUnid());
            if (result.size() < limit(max) && o != null && !changed(e, o)) result.add(e);
        }
        return result;
    }

    public Map<SyncActionType, List<SyncStateElement>> getSyncStateElements_ToProcess(Session session, SyncObjType type, int max) {
        return getSyncStateElements_ToProcess_WithLinked(session, type, Collections.emptySet(), max);
    }

    // INSERT: object without element (a new, unsaved element); UPDATE: element at another version, or rewound
    // to -1, or a linked object changed; DELETE: element whose object is gone or filtered out.
    public Map<SyncActionType, List<SyncStateElement>> getSyncStateElements_ToProcess_WithLinked(
            Session session, SyncObjType type, Set<SyncObjType> linked, int max) {
        Map<Integer, IntUnique> objects = objects(session, type);
        Map<Integer, SyncStateElement> elements = new LinkedHashMap<>();
        for (SyncStateElement e : getSyncStateElements_AllForType(session, type)) elements.put(e.getObjUnid(), e);
        Map<Integer, List<SyncStateElement>> linkedByParent = new HashMap<>();
        if (!linked.isEmpty())
            for (SyncStateElement c : elements(session, "e.parentUnid is not null", null))
                linkedByParent.computeIfAbsent(c.getParentUnid(), k -> new ArrayList<>()).add(c);
        List<SyncStateElement> inserts = new ArrayList<>(), updates = new ArrayList<>(), deletes = new ArrayList<>();
        int room = limit(max);
        for (IntUnique o : objects.values()) {
            if (room == 0) break;
            SyncStateElement e = elements.get(o.getUnid());
            if (e == null) {
                inserts.add(newElement(null, type, o.getUnid()));
                room--;
            } else if (changed(e, o) || linkedChanged(linkedByParent.getOrDefault(e.getUnid(), List.of()), o, linked)) {
                updates.add(e);
                room--;
            }
        }
        for (SyncStateElement e : elements.values()) {
            if (room == 0) break;
            if (!objects.containsKey(e.getObjUnid())) {
                deletes.add(e);
                room--;
            }
        }
        Map<SyncActionType, List<SyncStateElement>> result = new EnumMap<>(SyncActionType.class);
        result.put(SyncActionType.INSERT, inserts);
        result.put(SyncActionType.UPDATE, updates);
        result.put(SyncActionType.DELETE, deletes);
        if (!inserts.isEmpty() || !updates.isEmpty() || !deletes.isEmpty())
            LOG.debug(logPrefix + "toProcess " + type + ": insert=" + inserts.size() + " update=" + updates.size()
                    + " delete=" + deletes.size());
        return result;
    }

    // The objects of the type's domain class that pass the filters, by unid in unid order.
    private Map<Integer, IntUnique> objects(Session session, SyncObjType type) {
        Map<Integer, IntUnique> result = new TreeMap<>();
        for (Object o : session.createQuery("from " + type.getDomainClass().getName()).list())
            if (passesFilters(o)) result.put(((IntUnique) o).getUnid(), (IntUnique) o);
        return result;
    }

    private static boolean changed(SyncStateElement e, IntUnique o) {
        return e.getObjVersion() == null || e.getObjVersion() == -1 || e.getObjVersion() != o.getVersion();
    }

    // A cred's linked CRED_HOLDER element must name its current holder at its current version.
    private static boolean linkedChanged(List<SyncStateElement> linkedElements, IntUnique o, Set<SyncObjType> linked) {
        if (!linked.contains(SyncObjType.CRED_HOLDER) || !(o instanceof Cred)) return false;
        IntUnique holder = ((Cred) o).getCredHolder();
        SyncStateElement c = null;
        for (SyncStateElement l : linkedElements) if (l.getObjType() == SyncObjType.CRED_HOLDER) c = l;
        if (holder == null) return c != null;
        return c == null || !c.getObjUnid().equals(holder.getUnid()) || changed(c, holder);
    }

    private SyncStateElement write(Session session, SyncStateElement e, Integer parentUnid, SyncUpdateSpec spec) {
        if (e == null) e = newElement(parentUnid, spec.objType, spec.objUnid);
        e.setObjTag(spec.objTag);
        e.setObjVersion(spec.objVersion);
        e.setRemoteTag(spec.remoteTag);
        e.setRemoteExtra(spec.remoteExtra);
        session.saveOrUpdate(e);
        return e;
    }

    private void remove(Session session, SyncStateElement e) {
        for (SyncStateElement c : linkedOf(session, e)) session.delete(c);
        session.delete(e);
    }

    private List<SyncStateElement> linkedOf(Session session, SyncStateElement e) {
        return elements(session, "e.parentUnid = :parent", Map.of("parent", e.getUnid()));
    }

    private SyncStateElement newElement(Integer parentUnid, SyncObjType type, Integer objUnid) {
        return new SyncStateElement(destinationType, destinationId, devPlatform, accountUnid, parentUnid, type, objUnid);
    }

    // This tracker's rows (destination, platform and account) that also match the condition.
    @SuppressWarnings("unchecked")
    private List<SyncStateElement> elements(Session session, String condition, Map<String, Object> params) {
        Query<SyncStateElement> q = session.createQuery("from SyncStateElement e where e.destinationType = :dt"
                + " and e.destinationId = :di and e.devPlatform = :dp and "
                + (accountUnid == null ? "e.accountUnid is null" : "e.accountUnid = :au") + " and " + condition,
                SyncStateElement.class);
        q.setParameter("dt", destinationType).setParameter("di", destinationId).setParameter("dp", devPlatform);
        if (accountUnid != null) q.setParameter("au", accountUnid);
        if (params != null) params.forEach(q::setParameter);
        return q.list();
    }

    private static int limit(int max) { return max <= 0 ? Integer.MAX_VALUE : max; }

    private static void beginIfNotActive(Session session) {
        if (!session.getTransaction().isActive()) session.beginTransaction();
    }
}
