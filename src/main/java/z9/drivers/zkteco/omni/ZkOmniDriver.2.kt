package z9.drivers.zkteco.omni

import io.javalin.Javalin
import io.javalin.http.Context
import java.util.concurrent.TimeUnit
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.diagnostics.HealthCheckHandler
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.ObjPropertyAuto
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Door
import z9.om.evt.EvtDevRef
import z9.webserver.ServiceUnavailableException
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
    companion object {
        private val PLATFORM = DevPlatform.ZK_OMNI

        private var VL_BIO_PUSH_MODE =
                vlBioPushModeFromProperty(System.getProperty("z9.zkomni.vlBioPushMode"))
    }

    enum class VlBioPushMode { BIOPHOTO_ONLY, BIODATA_ONLY, NEGOTIATED }

    @Volatile
    private var stopping = false
    private var javalin: Javalin? = null
    private var executor: RoundRobinScheduledExecutorService? = null
    internal lateinit var doorClaims: DoorClaims
    private lateinit var healthCheckHandler: HealthCheckHandler
    private val DEVICE_TYPE_ACC: String

    fun stop() {
        // Set first so that retry passes running on executor threads see it (volatile) and stop
        // scheduling.
        stopping = true
        javalin?.stop()
        executor?.shutdownNow()
        // stop() may run before doorClaims was assigned.
        if (this::doorClaims.isInitialized)
                doorClaims.stop()
    }

    fun join(millis: Int) {
        executor?.join(millis)
    }

    fun getThreads() : List<Thread>? {
        val doorClaimsThread = if (this::doorClaims.isInitialized) doorClaims.thread() else null
        return (executor?.allThreads ?: emptyList()) + listOfNotNull(doorClaimsThread)
    }

    private fun findDoorStateByUnid(doorUnid: Int): DoorState? {
        return doorStatesBackingStore.get(doorUnid)
    }

    private fun getOnlineDoorStateByUnid(doorUnid: Int): DoorState {
        return findDoorStateByUnid(doorUnid) ?: throw Exception("DoorState not found for unid=$doorUnid")
    }

    private fun addDoorStates(attempt: Int = 1, onlyDoorUnids: Set<Int>? = null) {
        if (logger.isTraceEnabled())
            logger.trace("addDoorStates")
        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            var totalCount = 0
            var addedCount = 0
            var exceptionCount = 0
            // Doors that were held elsewhere when their turn came
            val busyDoorUnids = mutableSetOf<Int>()

            val criteria = session.createCriteria(Door::class.java)
                    .add(Restrictions.eq(ObjPropertyAuto.Door.devPlatform.propertyName, PLATFORM))
                    .add(Restrictions.eq(ObjPropertyAuto.Door.enabled.propertyName, true))
            // Null means every enabled door on this platform. Retries narrow the query to the
            // doors that were busy.
            onlyDoorUnids?.let { criteria.add(Restrictions.`in`("unid", it)) }
            val doors = criteria.list() as List<Door>
            for (door in doors) {
                try {
                    if (servicedByThisDriver(door)) {
                        ++totalCount
                        when (addDoorState(door, session)) {
                            true -> {
                                ++addedCount
                            }
                            false -> {}
                            // null: door is busy -- held by another instance or driver.
                            // Try it again later.
                            null -> busyDoorUnids += door.unid
                        }
                    }
                } catch (e: Exception) {
                    // A failure on one door is counted and logged, and the loop goes on with the
                    // rest. The single commit after the loop still runs.
                    logger.warn(DriverBase.logPrefix(door) + "addDoorState failed for " + DoorRef(door) + ": " + e, e)
                    ++exceptionCount
                }
            }
            DbFacade.flushAndCommit(session)
            logger.info("addDoorStates: added " + addedCount + " DoorStates")
            if (exceptionCount > 0)
                logger.warn("addDoorStates: failed to add " + exceptionCount + " DoorStates")
            if (busyDoorUnids.isNotEmpty()) {
                // Setting stopping ends the retry chain, so a stopping driver schedules no further
                // passes.
                if (attempt < 120 && !stopping) {
                    // Busy doors are tried again 1 s later, and only those doors (onlyDoorUnids),
                    // for at most 120 attempts, about two minutes. The set is never empty here, so
                    // the retry's `in` restriction always has values. With no executor, nothing is
                    // scheduled.
                    executor?.schedule(null, {
                        addDoorStates(attempt + 1, busyDoorUnids) },
                        1,
                        TimeUnit.SECONDS)
                } else {
                    logger.warn(
                            "addDoorStates: ${busyDoorUnids.size} door(s) still busy after $attempt " +
                                    "attempts; the next rescan adds them")
                }
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun servicedByThisDriver(dev: Dev): Boolean {
        return dev.devMod == DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER ||
               dev.devMod == DevMod.DOOR_ZK_OMNI ||
               dev.devMod == DevMod.DOOR_ZK_OMNI_AC20 ||
               dev.devMod == DevMod.DOOR_ZK_OMNI_AC30
    }

    /**
     * Create a DoorState for a door on this driver if not already added. Also prepares the
     * initial Get Options command.
     *
     * The result is tri-state:
     *   - `true`  -- DoorState created
     *   - `false` -- DoorState already existed (covers concurrent creation)
     *   - `null`  -- door is busy: held by another instance or driver. The caller tries
     *               again later.
     */
    private fun addDoorState(door: Door, session: Session): Boolean? {
        val doorUnid = door.unid
        if (doorStatesBackingStore.contains(doorUnid))
            return false
        val doorRef = EvtDevRef(door)
        val methodName = "addDoorState"
        // Don't wait on the door claim: another instance or driver may hold it for a
        // while. The caller tries again.
        if (!doorClaims.claim(doorRef, methodName, 0)) {
            logger.info(
                    methodName + ": door busy, held by " +
                            (doorClaims.describeHolder(doorUnid) ?: "another instance") +
                            "; will try again: " + doorRef)
            return null
        }
        try {
            // Someone else may have created the DoorState while we claimed the door
            if (doorStatesBackingStore.contains(doorUnid)) {
                if (logger.isTraceEnabled())
                    logger.trace("addDoorState: already added: " + DoorRef(door))
                return false
            }
            createDoorState(door, session)
            return true
        } finally {
            // Released on every path, including when createDoorState throws.
            doorClaims.release(doorRef, methodName)
        }
    }

    private fun createDoorState(door: Door, session: Session): DoorState {
        logger.info("addDoorState: adding: " + DoorRef(door))
        DbFacade.beginTransactionIfNotActive(session)
        val doorState = DoorState(door)
        doorState.syncStateTracker.open(session)
        setInitialGetOptionsCommand(doorState)
        // Committed before the DoorState goes into the store. If the commit throws, the store
        // never holds a DoorState whose tracker was not persisted.
        DbFacade.flushAndCommit(session)
        // A new transaction is opened so the caller's session is still in a transaction for its
        // own later flushAndCommit.
        DbFacade.beginTransactionIfNotActive(session)
        doorStatesBackingStore.put(doorState)
        return doorState
    }

    private fun findOrAddDoorState(door: Door, session: Session): DoorState? {
        val doorUnid = door.unid
        // No claim is taken here. In both handlers a non-null door has already passed
        // verifyClaimedDoor, so the request holds this door's claim.
        return findDoorStateByUnid(doorUnid)
                ?: if (servicedByThisDriver(door) && door.enabled)
                    createDoorState(door, session)
                else
                    null
    }

    private fun setInitialGetOptionsCommand(doorState: DoorState) {
        doorState.pendingGetOptionsCommand = initialGetOptionsCommand()
        // Cleared so that the Get is the only pending options command for a new DoorState.
        doorState.pendingSetOptionsCommand = null
    }

    private fun initialGetOptionsCommand(): GetOptionsCommand {
        return GetOptionsCommand(
            0,
            "FirmVer,~SerialNumber,MachineTZ,MachineTZFunOn,DaylightSavingTimeOn,DLSTMode,DateFmtFunOn," +
                    "Door1InTimeAPB,Door1MultiCardOpenDoor,Door1FirstCardOpenDoor,Door1VerifyType,NewVFStyles" +
                    if (VL_BIO_PUSH_MODE == VlBioPushMode.NEGOTIATED)
                        ",MultiBioDataSupport,MultiBioPhotoSupport,MultiBioVersion"
                    else ""
        )
    }

    private fun handleGetHealthCheck(ctx: Context) {
        ctx.status(healthCheckHandler.handleGetHealthCheck(logger))
    }

    private fun claimDoorForRequest(serialNumber: String,
                                    methodName: String,
                                    waitMs: Long = 10_000L): EvtDevRef? {
        // Returns null only when no door has this serial number. The caller then goes on without a
        // claim.
        val (doorRef, logPrefix) = findDoorRefBySerialNumber(serialNumber) ?: return null
        if (doorClaims.claim(doorRef, methodName, waitMs))
            return doorRef
        logger.warn(logPrefix + methodName + ": Unable to claim DoorState for " + doorRef +
                " within " + waitMs + " ms, held by " +
                (doorClaims.describeHolder(doorRef.unid) ?: "another instance"))
        // Reached after waiting up to waitMs (10 s by default) without getting the claim.
        throw ServiceUnavailableException("$methodName: Unable to claim DoorState for $doorRef")
    }

    // Looks up the door by its serial number (externalId) in a short-lived session
    private fun findDoorRefBySerialNumber(serialNumber: String): Pair<EvtDevRef, String>? {
        val lookupSession = dbFacade.openSession()
        try {
            val door = DbFacade.findDevByExternalId(
                    lookupSession, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
                    ?: return null
            return EvtDevRef(door) to DriverBase.logPrefix(door)
        } finally {
            dbFacade.closeSession(lookupSession)
        }
    }

    /** Opens the request session, releasing the claim if opening the session fails. */
    private fun openSessionOrRelease(claimedDoorRef: EvtDevRef?,
                                     methodName: String): Session {
        var opened = false
        try {
            // If opening the session throws, the handler's finally is never reached, so the claim
            // is released here to keep it from being held forever.
            return dbFacade.openSession().also { opened = true }
        } finally {
            if (!opened && claimedDoorRef != null)
                doorClaims.release(claimedDoorRef, methodName)
        }
    }

    /**
     * Claims the door for a task without waiting. If the door is busy -- held by another
     * instance or driver -- schedules the task again in 1 s, until maxAttempts is reached.
     * Returns true if the door was claimed.
     */
    private fun claimDoorForTask(doorRef: EvtDevRef,
                                 methodName: String,
                                 logPrefix: String,
                                 task: Runnable,
                                 attempt: Int,
                                 maxAttempts: Int = 120): Boolean {
        if (doorClaims.claim(doorRef, methodName, 0))
            return true
        val holder = doorClaims.describeHolder(doorRef.unid) ?: "another instance"
        if (attempt < maxAttempts && !stopping) {
            if (logger.isDebugEnabled)
                logger.debug(logPrefix + methodName + ": door busy, held by " + holder +
                        "; trying again in 1 s (attempt " + attempt + "): " + doorRef)
            // The task is scheduled again as given. To reach maxAttempts, the task must call back
            // with attempt + 1. With the default of 120, the gap is 1 s for about two minutes.
            executor?.schedule(doorRef.unid, logPrefix, task, 1, TimeUnit.SECONDS)
        } else {
            logger.warn(logPrefix + methodName + ": door still busy after " + attempt +
                    " attempts, held by " + holder + "; giving up: " + doorRef)
        }
        return false
    }

    // The serial number may now belong to another Door than the one that was claimed;
    // if so, give up rather than work on a door that isn't claimed
    private fun verifyClaimedDoor(door: Door?,
                                  claimedDoorRef: EvtDevRef?,
                                  serialNumber: String,
                                  methodName: String) {
        // This also covers claimedDoorRef == null. A door that appeared after the claim lookup
        // found none is rejected as well.
        if (door != null && door.unid != claimedDoorRef?.unid) {
            logger.warn(DriverBase.logPrefix(door) + methodName + ": claimed " + claimedDoorRef +
                            ", but serial number " + serialNumber + " is now " + EvtDevRef(door))
            throw ServiceUnavailableException(
                "$methodName: Unable to claim DoorState for ${EvtDevRef(door)}")
        }
    }

    private fun handleGetCData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        val options = ctx.queryParam("options")
        val table = ctx.queryParam("table")
        val tableName = ctx.queryParam("tablename")
        val methodName = "handleGetCData"
        if (serialNumber == null) {
            ctx.status(400).result("Missing SN parameter")
            return
        }
        // Claim the door so that no one else works on it meanwhile
        val claimedDoorRef = claimDoorForRequest(serialNumber, methodName)

        // The claim may be null when no door matched the serial number. openSessionOrRelease then
        // has nothing to release.
        val session = openSessionOrRelease(claimedDoorRef, methodName)
        try {
            var logPrefix = ""
            val door = DbFacade.findDevByExternalId(
                    session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR)
                    as Door?
            if (door != null)
                logPrefix = DriverBase.logPrefix(door)

            val doorRef = door?.let{ EvtDevRef(it) }
            // Must run before findOrAddDoorState, which creates state only under this request's
            // claim.
            verifyClaimedDoor(door, claimedDoorRef, serialNumber, methodName)
            val doorState = door?.let{findOrAddDoorState(it, session)}
            if (door == null) {
                logger.info(logPrefix + "handleGetCData: Door not found with externalId=" + serialNumber);
            }
            else if (doorState == null){
                logger.warn(logPrefix + "handleGetCData: DoorState not found for " + doorRef +
                        " with externalId=" + serialNumber)
            } else {
                logPrefix = doorState.logPrefix
                logger.info(logPrefix + methodName)
            }

            // Table requests
            if (table != null) {
                // Table requests still go ahead when door or doorState is null. The handler gets
                // them as null.
                doHandleGetTableRequest(ctx, session, door, doorState, logPrefix, table, tableName)
                return
            }

            when (options) {
                "all" -> {
                    // Only the access control protocol mode is supported
                    val deviceType = ctx.queryParam("DeviceType")
                    // A missing DeviceType is accepted. Only a value other than DEVICE_TYPE_ACC is
                    // refused.
                    if (deviceType != null && deviceType != DEVICE_TYPE_ACC) {
                        reportUnsupportedProtocolMode(session, door, logPrefix, serialNumber,
                                deviceType, ctx.queryParam("pushver"), methodName)
                        ctx.status(400).result("registry=error\nError=Unsupported protocol mode")
                        // Committed so that whatever reportUnsupportedProtocolMode wrote is kept
                        // despite the early return.
                        DbFacade.flushAndCommitIfTransactionActive(session)
                        return
                    }
                    doHandleInitializationRequest(ctx, session, door, doorState, logPrefix, serialNumber)
                }
                else -> ctx.status(400).result("Invalid options parameter")
            }
            // The store is updated before the commit, and only when a DoorState exists.
            doorState?.let{doorStatesBackingStore.update(doorState)}
            DbFacade.flushAndCommitIfTransactionActive(session)
         } finally {
            // The claim is released before the session closes, on every path, including early
            // returns and exceptions.
            claimedDoorRef?.let { doorClaims.release(it, methodName) }
            dbFacade.closeSession(session)
        }
    }

    private fun handlePostCData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        val options = ctx.queryParam("options")
        val table = ctx.queryParam("table")
        val tableName = ctx.queryParam("tablename")
        val methodName = "handlePostCData"
        if (serialNumber == null) {
            ctx.status(400).result("Missing SN parameter")
            return
        }
        val claimedDoorRef = claimDoorForRequest(serialNumber, methodName)

        val session = openSessionOrRelease(claimedDoorRef, methodName)
        try {
            var logPrefix = ""
            val door = DbFacade.findDevByExternalId(
                    session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door != null)
                logPrefix = DriverBase.logPrefix(door)

            val doorRef = door?.let{ EvtDevRef(it) }
            verifyClaimedDoor(door, claimedDoorRef, serialNumber, methodName)
            if (door == null) {
                logger.info(logPrefix + "handleCData: Door not found with externalId=" + serialNumber);
                // Unlike GET, a POST for an unknown or unserviced door answers 503 and does no
                // table work.
                ctx.status(503).result("Device not available")
                return
            }

            val doorState = findOrAddDoorState(door, session)
            if (doorState == null) {
                logger.warn(logPrefix + "handleCData: DoorState not found for " + doorRef +
                        " with externalId=" + serialNumber)
                ctx.status(503).result("Device not available")
                return
            }

            logPrefix = doorState.logPrefix
            logger.info(logPrefix + "handleCData: " + DoorRef(door))

            // Table requests
            if (table != null) {
                doHandlePostTableRequest(ctx, session, door, doorState, logPrefix, table, tableName)
                doorStatesBackingStore.update(doorState)
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            // A POST without a table is refused whatever options says.
            ctx.status(400).result("No table specified for POST cdata: " + options)
        } finally {
            claimedDoorRef?.let { doorClaims.release(it, methodName) }
            dbFacade.closeSession(session)
        }
    }

}
