// Stand-in for the host platform's base class of device drivers.
package z9.drivers;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.policy.ExpressionEvaluator;
import z9.drivers.policy.PolicyActionContext;
import z9.om.cred.Cred;
import z9.om.cred.bio.BioSampleData;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams;
import z9.om.dev.actions.SoftwareUpdateDevActionParams;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorMode;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtDevRef;
import z9.om.policy.CredReaderDisplayPolicyAssertion;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.ElevatorFloorAccessPolicyAssertion;
import z9.om.policy.Policy;
import z9.om.policy.PolicyVariablePolicyAssertion;
import z9.util.Logging;

public abstract class DriverBase {
    private final Logger baseLogger;
    protected Z9DaemonGlobals daemonGlobals;
    protected DbFacade dbFacade;
    protected final EffectiveDevStateMgr effectiveDevStateMgr = new EffectiveDevStateMgr();
    // The stand-in host evaluates policies synchronously, so their state is ready unless the host says otherwise.
    private volatile boolean policyStateReady = true;

    protected DriverBase(Logger logger) { this.baseLogger = logger; }

    public static String logPrefix(Dev dev) {
        return "dev " + dev.getUnid() + " (" + dev.getExternalId() + "): ";
    }

    public static String logPrefix(EvtDevRef devRef, EvtAccountRef accountRef) {
        return "dev " + devRef.getUnid() + " (" + devRef.getExternalId() + ")"
                + (accountRef == null ? "" : " account " + accountRef.getUnid()) + ": ";
    }

    // Shared definitions (schedules, holidays, formats, privileges...) without an account belong to every
    // account; holders, credentials and their samples always belong to one.
    public static boolean nullAccountMeansAllAccounts(Object o) {
        return !(o instanceof CredHolder || o instanceof Cred || o instanceof BioSampleData);
    }

    public abstract void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception;

    public void stop() {}

    public void join(int millis) throws InterruptedException {}

    public List<Thread> getThreads() { return Collections.emptyList(); }

    public void onDbChanges(List<DbChange> changes) {}

    public void controllerResync_singleDev(SessionHolder sessionHolder, Controller controller) {
        throw new UnsupportedOperationException("controllerResync_singleDev not supported by " + getClass().getSimpleName());
    }

    public void doorResync_singleDev(SessionHolder sessionHolder, Door door) {
        throw new UnsupportedOperationException("doorResync_singleDev not supported by " + getClass().getSimpleName());
    }

    public void doorSoftwareUpdate_singleDev(SessionHolder sessionHolder, Door door, SoftwareUpdateDevActionParams params) {
        throw new UnsupportedOperationException("doorSoftwareUpdate_singleDev not supported by " + getClass().getSimpleName());
    }

    protected void doorMomentaryUnlock_singleDev(SessionHolder sessionHolder, Door door, DoorMomentaryUnlockDevActionParams params) {
        throw new UnsupportedOperationException("doorMomentaryUnlock_singleDev not supported by " + getClass().getSimpleName());
    }

    protected void doorReboot_singleDev(SessionHolder sessionHolder, Door door) {
        throw new UnsupportedOperationException("doorReboot_singleDev not supported by " + getClass().getSimpleName());
    }

    // Host entry points for the door actions whose per-door members are protected.
    public void doorMomentaryUnlock(SessionHolder sessionHolder, List<Door> doors, DoorMomentaryUnlockDevActionParams params) {
        for (Door door : doors) doorMomentaryUnlock_singleDev(sessionHolder, door, params);
    }

    public void doorReboot(SessionHolder sessionHolder, List<Door> doors) {
        for (Door door : doors) doorReboot_singleDev(sessionHolder, door);
    }

    public boolean supportPolicyAssertions() { return false; }

    public void executePolicyVariablePolicyAssertion(Policy policy, PolicyActionContext context, boolean state,
            PolicyVariablePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) {}

    public void executeElevatorFloorAccessPolicyAssertion(Policy policy, PolicyActionContext context, boolean state,
            ElevatorFloorAccessPolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) {}

    protected void executeCredReaderDisplayPolicyAssertion(Policy policy, PolicyActionContext context, boolean state,
            CredReaderDisplayPolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) {}

    protected void executeDevAspectStatePolicyAssertion_Actuator(Policy policy, PolicyActionContext context, boolean state,
            DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) {}

    protected void executeDevAspectStatePolicyAssertion_Camera(Policy policy, PolicyActionContext context, boolean state,
            DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) {}

    // Records the asserted door mode of the doors the assertion reaches; a withdrawn or reset assertion clears it.
    public void executeDevAspectStatePolicyAssertion_Door(Policy policy, PolicyActionContext context, boolean state,
            DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) {
        DoorMode mode = assertion.getDoorMode();
        if (!state || assertion.isDoorModeReset() || mode == null || mode.isEmpty()) mode = null;
        Collection<Dev> devs = ExpressionEvaluator.getDevs(context, assertion.getDevExpression(), sessionHolder);
        for (Dev door : DbFacade.getDevOrMembers(devs, new DevType[]{DevType.DOOR})) {
            effectiveDevStateMgr.assertDoorMode(door.getUnid(), mode);
            baseLogger.info(logPrefix + "asserted door mode of dev " + door.getUnid() + ": " + Logging.doorModeToString(mode));
        }
    }

    public void pushPolicyState_Device(int devUnid, String reason) {}

    public boolean isPolicyStateReady() { return policyStateReady; }

    public void setPolicyStateReady(boolean ready) { policyStateReady = ready; }

    // The stand-in host pushes the asserted state at once.
    public void requestPolicyStatePush(int devUnid, String reason) {
        baseLogger.info("requestPolicyStatePush: dev " + devUnid + ": " + reason);
        pushPolicyState_Device(devUnid, reason);
    }

    // Fails when the driver is not running or its database does not answer.
    public void healthCheck() throws Exception {
        if (dbFacade == null) throw new IllegalStateException(getClass().getSimpleName() + " is not running");
        Session session = dbFacade.openSession();
        try {
            session.createNativeQuery("select 1").getSingleResult();
        } finally {
            dbFacade.closeSession(session);
        }
    }

    // Fails when the executor is shut down or one of its threads does not run a task within 10 seconds.
    public void healthCheck(RoundRobinScheduledExecutorService executor) throws Exception {
        if (executor.isShutdown()) throw new IllegalStateException("executor is shut down");
        int lanes = executor.getAllThreads().size();
        for (int key = 0; key < lanes; key++) executor.submit(key, () -> {}).get(10, TimeUnit.SECONDS);
    }
}
