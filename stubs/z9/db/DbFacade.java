// Stand-in for the host platform's database facade: sessions, transactions, finders, events, dev states.
package z9.db;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.persistence.EntityNotFoundException;
import org.apache.logging.log4j.Logger;
import org.hibernate.*;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.query.Query;
import z9.daemon.Z9DaemonGlobals;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.om.IntUnique;
import z9.om.cred.Cred;
import z9.om.cred.CredTemplate;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.datalayout.DataLayout;
import z9.om.dev.Dev;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.state.CommState;
import z9.om.dev.types.Door;
import z9.om.evt.EvtCode;
import z9.om.sync.SyncDestinationType;

public class DbFacade {
    // Same code, dev and data within this window counts as a duplicate event.
    static final long DUPLICATE_WINDOW_MS = 30_000L;

    // Mapped classes: the z9.om entities, the sync state element and this package's own rows.
    private static final Class<?>[] ENTITY_CLASSES = {
            z9.om.Account.class, z9.om.Node.class, z9.om.cred.Cred.class, z9.om.cred.CredTemplate.class,
            z9.om.cred.bio.BioSample.class, z9.om.cred.bio.BioSampleData.class,
            z9.om.cred.dataformat.DataFormat.class, z9.om.cred.dataformat.binary.BinaryFormat.class,
            z9.om.cred.datalayout.DataLayout.class, z9.om.cred.priv.CredHolderPrivBinding.class,
            z9.om.cred.priv.CredPrivBinding.class, z9.om.cred.priv.Priv.class, z9.om.credholder.CredHolder.class,
            z9.om.credholder.CredHolderType.class, z9.om.dev.Dev.class,
            z9.om.dev.MultiCredDoorAccessRestriction.class, z9.om.dev.types.Controller.class,
            z9.om.dev.types.Door.class, z9.om.partition.Partition.class, z9.om.role.Role.class,
            z9.om.role.RolePrivBinding.class, z9.om.sched.Hol.class, z9.om.sched.HolType.class,
            z9.om.sched.Sched.class, z9.om.sched.SchedElement.class, z9.om.softwareupdate.SoftwareUpdate.class,
            z9.om.sync.SyncStateElement.class, z9.db.Evt.class, z9.db.DevAspectStateRow.class,
    };

    private static final Map<String, SessionFactory> FACTORIES = new ConcurrentHashMap<>();

    private final Logger logger;
    private final SessionFactory sessionFactory;

    public DbFacade(Logger logger, Z9DaemonGlobals daemonGlobals) {
        this.logger = logger;
        this.sessionFactory = FACTORIES.computeIfAbsent(daemonGlobals.getDaemonConfig().getJdbcUrl(), DbFacade::build);
    }

    private static SessionFactory build(String jdbcUrl) {
        Configuration cfg = new Configuration()
                .setProperty(AvailableSettings.DRIVER, "org.h2.Driver")
                .setProperty(AvailableSettings.URL, jdbcUrl)
                .setProperty(AvailableSettings.USER, "sa")
                .setProperty(AvailableSettings.PASS, "")
                .setProperty(AvailableSettings.DIALECT, "org.hibernate.dialect.H2Dialect")
                .setProperty(AvailableSettings.HBM2DDL_AUTO, "create")
                // quoted names keep words such as VALUE or PARTITION usable as table/column names
                .setProperty(AvailableSettings.GLOBALLY_QUOTED_IDENTIFIERS, "true");
        for (Class<?> c : ENTITY_CLASSES) cfg.addAnnotatedClass(c);
        return cfg.buildSessionFactory();
    }

    // ===== sessions and transactions

    public Session openSession() { return sessionFactory.openSession(); }

    // Uncommitted work is rolled back before the session closes.
    public void closeSession(Session session) {
        if (session == null || !session.isOpen()) return;
        try {
            if (session.getTransaction().isActive()) session.getTransaction().rollback();
        } finally {
            session.close();
        }
    }

    public static void beginTransactionIfNotActive(Session session) {
        if (!session.getTransaction().isActive()) session.beginTransaction();
    }

    public static void flushAndCommit(Session session) {
        session.flush();
        session.getTransaction().commit();
    }

    public static void flushAndCommitIfTransactionActive(Session session) {
        if (session.getTransaction().isActive()) flushAndCommit(session);
    }

    // ===== finders

    public static Dev findDevByExternalId(Session session, String externalId, DevPlatform platform, DevType type) {
        return first(session.createQuery("from Dev d where d.externalId = :externalId and d.devPlatform = :platform"
                + " and d.devType = :type order by d.unid", Dev.class)
                .setParameter("externalId", externalId).setParameter("platform", platform).setParameter("type", type));
    }

    public static <T> T findByTag(Session session, Class<T> clazz, String tag) {
        return first(session.createQuery("from " + clazz.getName() + " o where o.tag = :tag order by o.unid", clazz)
                .setParameter("tag", tag));
    }

    public static <T> T findByTagAndAccount(Session session, Class<T> clazz, String tag, int accountUnid) {
        return first(session.createQuery("from " + clazz.getName() + " o where o.tag = :tag and o.account.unid = :account order by o.unid", clazz)
                .setParameter("tag", tag).setParameter("account", accountUnid));
    }

    public static CredTemplate findCredTemplateByTag(Session session, String tag) {
        return findByTag(session, CredTemplate.class, tag);
    }

    public static CredTemplate findCredTemplateByTagAndAccount(Session session, String tag, int accountUnid) {
        return findByTagAndAccount(session, CredTemplate.class, tag, accountUnid);
    }

    private static <T> T first(Query<T> query) {
        List<T> list = query.setMaxResults(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    // Reads past the session cache: a cached object is reloaded, and a deleted row gives null.
    public static IntUnique getNoCache(Session session, Class<?> clazz, int unid) {
        Object o = session.get(clazz, unid);
        if (o == null) return null;
        try {
            session.refresh(o);
        } catch (EntityNotFoundException | UnresolvableObjectException e) {
            session.evict(o);
            return null;
        }
        return (IntUnique) o;
    }

    // Each dev of one of the types, else its physical descendants of those types.
    public static Iterable<Dev> getDevOrMembers(Collection<? extends Dev> devs, DevType[] types) {
        Set<Dev> result = new LinkedHashSet<>();
        List<DevType> wanted = Arrays.asList(types);
        Deque<Dev> todo = new ArrayDeque<>(devs);
        while (!todo.isEmpty()) {
            Dev d = todo.poll();
            if (wanted.contains(d.getDevType())) result.add(d);
            else todo.addAll(d.getPhysicalChildren());
        }
        return result;
    }

    // The dev's own time zone, else the nearest physical parent's, else the default.
    public static String getTimeZone(Dev dev, String defaultTzId) {
        for (Dev d = dev; d != null; d = d.getPhysicalParent()) {
            if (d.getTimeZone() != null) return d.getTimeZone();
        }
        return defaultTzId;
    }

    public static Object getPin(Cred cred) {
        return cred.getCardPin() == null ? null : cred.getCardPin().getPin();
    }

    public static boolean allDataLayoutsDisabled(DataFormat format) {
        for (DataLayout layout : format.getDataLayouts()) {
            if (layout.isEnabled()) return false;
        }
        return true;
    }

    // Events of a disabled door are not recorded.
    public static boolean ignoreBasedOnConfig(EvtBuilder builder, Door door) {
        return !door.isEnabled();
    }

    public static EvtCode commStateToDoorEvtCode(CommState state) {
        return state == CommState.ONLINE ? EvtCode.DOOR_ONLINE : EvtCode.DOOR_OFFLINE;
    }

    // ===== events

    public Evt saveEvt(String logPrefix, Session session, EvtBuilder builder) {
        beginTransactionIfNotActive(session);
        Evt evt = builder.build();
        session.save(evt);
        logger.debug(logPrefix + "saveEvt: " + evt);
        return evt;
    }

    // Null when an event with the same code, dev and data was saved within the duplicate window.
    public Evt saveEvtIfNotDuplicate(String logPrefix, Session session, EvtBuilder builder) {
        Evt evt = builder.build();
        Query<Long> q = session.createQuery("select count(e) from Evt e where e.code = :code and e.time >= :since"
                + (evt.getDevUnid() == null ? " and e.devUnid is null" : " and e.devUnid = :dev")
                + (evt.getData() == null ? " and e.data is null" : " and e.data = :data"), Long.class)
                .setParameter("code", evt.getCode())
                .setParameter("since", new Date(evt.getTime().getTime() - DUPLICATE_WINDOW_MS));
        if (evt.getDevUnid() != null) q.setParameter("dev", evt.getDevUnid());
        if (evt.getData() != null) q.setParameter("data", evt.getData());
        if (q.uniqueResult() > 0) {
            logger.debug(logPrefix + "saveEvtIfNotDuplicate: duplicate " + evt);
            return null;
        }
        beginTransactionIfNotActive(session);
        session.save(evt);
        return evt;
    }

    // ===== dev aspect states

    public void changeDevAspectState(String logPrefix, Session session, int devUnid, DevAspectStateDelta... deltas) {
        apply(logPrefix, session, devUnid, null, deltas);
    }

    public void changeDevAspectState(String logPrefix, Session session, Dev dev, DevAspectStateDelta[] deltas) {
        apply(logPrefix, session, dev.getUnid(), dev, deltas);
    }

    public void changeDevAspectState(String logPrefix, Session session, Dev dev, DevAspectStateDelta first,
                                     DevAspectStateDelta... rest) {
        DevAspectStateDelta[] all = new DevAspectStateDelta[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        apply(logPrefix, session, dev.getUnid(), dev, all);
    }

    // Writes each changed value to its row; a delta with an EvtBuilder saves its event on a change.
    private void apply(String logPrefix, Session session, int devUnid, Dev dev, DevAspectStateDelta[] deltas) {
        beginTransactionIfNotActive(session);
        for (DevAspectStateDelta delta : deltas) {
            DevAspectStateRow row = session.createQuery(
                    "from DevAspectStateRow r where r.devUnid = :dev and r.aspect = :aspect", DevAspectStateRow.class)
                    .setParameter("dev", devUnid).setParameter("aspect", delta.getAspectKey()).uniqueResult();
            String old = row == null ? null : row.getValue();
            if (Objects.equals(old, delta.getValue())) continue;
            if (row == null) {
                row = new DevAspectStateRow(devUnid, delta.getAspectKey());
                session.save(row);
            }
            row.setValue(delta.getValue());
            logger.debug(logPrefix + "changeDevAspectState: dev " + devUnid + " " + delta.getAspectKey() + ": " + old
                    + " -> " + delta.getValue());
            EvtBuilder evt = delta.getEvtBuilder();
            if (evt != null) {
                if (!evt.hasDev()) {
                    Dev d = dev != null ? dev : session.get(Dev.class, devUnid);
                    if (d != null) evt.dev(d);
                }
                saveEvt(logPrefix, session, evt);
            }
        }
    }

    // ===== sync state

    public static void clearSyncState(Session session, Door door) {
        beginTransactionIfNotActive(session);
        session.createQuery("delete from SyncStateElement e where e.destinationType = :type and e.destinationId = :dest")
                .setParameter("type", SyncDestinationType.DEV)
                .setParameter("dest", String.valueOf(door.getUnid()))
                .executeUpdate();
    }
}
