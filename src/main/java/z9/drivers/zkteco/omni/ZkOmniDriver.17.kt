package z9.drivers.zkteco.omni

import java.util.concurrent.TimeUnit
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.InheritedTimeZoneChanges
import z9.drivers.RoundRobinScheduledExecutorService
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.ObjPropertyAuto
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtDevRef
import z9.presentation.SoftwareVersion
import z9.util.NullSafe
import z9.xml.ControllerRef
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
    /**
     * The flag is volatile because scheduled retry tasks read it from executor threads.
     */
    @Volatile private var stopping = false

    private var executor: RoundRobinScheduledExecutorService? = null

    companion object {
        private val PLATFORM = DevPlatform.ZK_OMNI
    }

    private fun requeryWhereInheritedTimeZoneChanged(
            session: Session,
            inheritedTimeZoneChanges: InheritedTimeZoneChanges,
            requeryOptionsDoorStates: MutableSet<DoorState>
    ) {
        // The criteria limit candidate doors to enabled doors of this driver's platform.
        for (door in inheritedTimeZoneChanges.findReached<Door>(session) {
            session.createCriteria(Door::class.java)
                    .add(Restrictions.eq(ObjPropertyAuto.Door.devPlatform.propertyName, PLATFORM))
                    .add(Restrictions.eq(ObjPropertyAuto.Door.enabled.propertyName, true))
        }) {
            if (!servicedByThisDriver(door))
                continue
            // Only doors that already have a DoorState are requeried; others get their time zone
            // when started.
            val doorState = doorStatesBackingStore[door.unid] ?: continue
            val timeZoneId = DoorState.deviceTimeZone(door).id
            // Nothing is requeried unless the resolved device time zone id differs from the one
            // the DoorState holds.
            if (NullSafe.equals(timeZoneId, doorState.deviceTimeZoneId))
                continue
            logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: inherited time zone " +
                    "changed (${doorState.deviceTimeZoneId} -> $timeZoneId), re-querying device options")
            requeryOptionsDoorStates.add(doorState)
        }
    }

    /**
     * Stops the [DoorState]s for the given [doorRefs], and returns those that could not be stopped
     * because their door is currently claimed by another holder.
     */
    private fun removeDoorStates(session: Session, doorRefs: Collection<EvtDevRef>): List<EvtDevRef> {
        val operation = "removeDoorState"
        val busy = ArrayList<EvtDevRef>()
        for (doorRef in doorRefs) {
            // A zero wait means a door claimed by another holder is never waited on here; it is
            // returned as busy so the caller can retry later.
            if (!doorClaims.claim(doorRef, operation, 0L)) {
                val holder = doorClaims.describeHolder(doorRef.unid) ?: "another instance"
                logger.info("$operation: door busy, held by $holder; will try again: $doorRef")
                busy.add(doorRef); continue
            }
            try {
                // A continue inside the try still runs the finally block, so the claim is always
                // released.
                val doorState = doorStatesBackingStore[doorRef.unid] ?: continue
                val door = session.get(Door::class.java, doorRef.unid)
                // The door may have been re-enabled with the same externalId by the time the claim
                // is held. In that case its DoorState is kept rather than removed.
                if (door != null && door.enabled && NullSafe.equals(door.externalId,
                                doorState.doorRef.externalId))
                    continue
                doorStatesBackingStore.remove(doorRef.unid)
                // The door is no longer connected: clear its comm and encryption state.
                if (door != null) {
                    // The comm state clear needs an active transaction, so one is opened here if
                    // none is running.
                    DbFacade.beginTransactionIfNotActive(session)
                    dbFacade.changeDevAspectState(doorState.logPrefix, session, door,
                            CommStateDelta(null), CommEncryptionStateDelta(null))
                    DbFacade.flushAndCommitIfTransactionActive(session)
                }
            } finally {
                doorClaims.release(doorRef, operation)
            }
        }
        return busy
    }

    /**
     * Retries removal of `doorRefs` after a short delay, on this [executor], since they were busy
     * when first attempted. Any unid of `restartDoorUnids` that is *not* among the busy doors -
     * meaning it's now free to be re-added - is re-[addDoorStates]'d right after the retry too.
     */
    private fun scheduleRemoveDoorStates(doorRefs: List<EvtDevRef>, restartDoorUnids: Set<Int>, attempt: Int) {
        // Once stopping is set, no further retries are scheduled.
        if (stopping)
            return

        // 120 attempts * 1s delay = 2 minutes total.
        val MAX_ATTEMPTS = 120
        // Attempts start at 1, so this gives up after 120 one-second retries and logs attempt - 1
        // as the count tried.
        if (attempt > MAX_ATTEMPTS) {
            logger.warn("removeDoorState: ${doorRefs.size} door(s) still busy after ${attempt - 1} " +
                    "attempts; their DoorState stays until the next change to the door: $doorRefs")
            return // stays busy; next changes to the door try again
        }
        // If executor is null, no retry is scheduled and the busy doors stay until the next change
        // to them.
        executor?.schedule(null, {
            try {
                val session = dbFacade.openSession()
                // The session is closed before addDoorStates runs, so no transaction is held open
                // while doors are added.
                val busy = try {
                    removeDoorStates(session, doorRefs)
                } finally {
                    dbFacade.closeSession(session)
                }
                val busyUnids = busy.map { it.unid }.toSet()
                // Doors are re-added only once their removal has gone through. For example, with
                // restart {1, 2} and busy {2, 3}, door 1 is re-added now and door 2 is carried
                // into the next attempt.
                val restartNow = restartDoorUnids - busyUnids
                if (restartNow.isNotEmpty())
                    addDoorStates(onlyIncludeUnids = restartNow)
                if (busy.isNotEmpty())
                    scheduleRemoveDoorStates(busy, restartDoorUnids.intersect(busyUnids), attempt + 1)
            }
            catch (e: Exception) {
                // An exception here ends the retry chain, because the next attempt is only
                // scheduled after a successful pass.
                logger.error(e, e)
            }
        }, 1, TimeUnit.SECONDS)
    }

    /**
     * The order matters: record all changes, requery for time zones, remove, commit and close the
     * session, then schedule busy retries, add doors, and finally submit requeries.
     */
    private fun onDbChanges_CorrectThread(changes: List<DbChange>) {
        val session = dbFacade.openSession()
        val stopDoorStates = HashSet<DoorState>()
        val startDoors = HashSet<Door>()
        val requeryOptionsDoorStates = HashSet<DoorState>()
        val inheritedTimeZoneChanges = InheritedTimeZoneChanges()
        // Doors that couldn't be stopped because they are claimed by another holder.
        var busyStopDoorRefs: List<EvtDevRef> = emptyList()
        try {
            for (change in changes) {
                // Note changes that may alter the time zone inherited by doors.
                inheritedTimeZoneChanges.record(change)

                // Only controller inserts are handled; controller updates and deletes fall through
                // unchanged.
                if (change.op == DbChangeOp.INSERT && change.clazz == Controller::class.java) {
                    if (logger.isDebugEnabled)
                        logger.debug("onDbChanges_CorrectThread: examining ${change.op} change for " +
                                "class: ${change.clazz}")

                    val controller = session.get(Controller::class.java, change.unid)
                    if (controller != null) {
                        logger.info("onDbChanges_CorrectThread: examining ${change.op} change for " +
                                ControllerRef(controller))

                        if (servicedByThisDriver(controller)) {
                            dbFacade.changeDevAspectState(
                                    "",
                                    session,
                                    controller,
                                    CommStateDelta(CommState.ONLINE),
                                    CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                                    DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION)
                            )
                        }
                    }
                } else if (change.clazz == Door::class.java) {
                    if (logger.isDebugEnabled)
                        logger.debug("onDbChanges_CorrectThread: examining change " +
                                "for class: ${change.clazz}")
                    val door = session.get(Door::class.java, change.unid)
                    val doorState = doorStatesBackingStore[change.unid]
                    if (door == null) {
                        // deleted
                        if (doorState == null) {
                            if (logger.isDebugEnabled)
                                logger.debug("onDbChanges_CorrectThread: door deleted, no DoorState, " +
                                        "ignoring: $change")
                        } else {
                            if (logger.isDebugEnabled)
                                logger.debug("onDbChanges_CorrectThread: has DoorState, door deleted: $change")
                            stopDoorStates += doorState
                        }
                    } else {
                        if (logger.isDebugEnabled)
                            logger.debug("onDbChanges_CorrectThread: ${DoorRef(door)}")
                        if (doorState == null) {
                            if (servicedByThisDriver(door)) {
                                if (logger.isDebugEnabled)
                                    logger.debug("onDbChanges_CorrectThread: door inserted/updated, serviced " +
                                            "by this driver: ${DoorRef(door)}")
                                if (door.enabled) {
                                    if (logger.isDebugEnabled)
                                        logger.debug("onDbChanges_CorrectThread: door inserted: $change")
                                    startDoors += door
                                } else {
                                    if (logger.isDebugEnabled)
                                        logger.debug("onDbChanges_CorrectThread: door inserted/updated, not enabled, " +
                                                "no DoorState, ignoring: $change")
                                }
                            } else {
                                if (logger.isDebugEnabled)
                                    logger.debug("onDbChanges_CorrectThread: door inserted/updated, not serviced " +
                                            "by this driver, no DoorState, ignoring: $change")
                            }
                        } else {
                            if (!servicedByThisDriver(door)) {
                                logger.warn("${doorState.logPrefix}onDbChanges_CorrectThread: door updated, " +
                                        "not serviced by this driver, but has DoorState: $change")
                            }

                            if (logger.isDebugEnabled)
                                logger.debug("onDbChanges_CorrectThread: door updated, serviced " +
                                        "by this driver: ${DoorRef(door)}")
                            if (door.enabled) {
                                // An unchanged externalId means the same device, so options are
                                // requeried in place instead of restarting.
                                if (NullSafe.equals(door.externalId, doorState.doorRef.externalId)) {
                                    logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: door updated, " +
                                            "re-querying device options: $change")
                                    requeryOptionsDoorStates += doorState
                                } else {
                                    if (!NullSafe.equals(door.externalId, doorState.doorRef.externalId))
                                        logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: " +
                                                "disconnecting/reconnecting door updated (externalId changed): $change")
                                    // Putting the door in both stop and start sets makes it
                                    // reconnect; removal runs before the add below.
                                    stopDoorStates += doorState
                                    logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: " +
                                            "adding to startDoors: ${DoorRef(door)}")
                                    startDoors += door
                                }
                            } else {
                                if (logger.isDebugEnabled)
                                    logger.debug("${doorState.logPrefix}onDbChanges_CorrectThread: door disabled: $change")
                                stopDoorStates += doorState
                            }
                        }
                    }
                }
            }

            // This runs after the loop so every change has been recorded first. It adds to the
            // same set, so a door already queued for requery is not queued twice.
            requeryWhereInheritedTimeZoneChanged(session, inheritedTimeZoneChanges, requeryOptionsDoorStates)

            if (stopDoorStates.isNotEmpty()) {
                logger.info("onDbChanges_CorrectThread: stopping ${stopDoorStates.size} DoorState")
                busyStopDoorRefs = removeDoorStates(session, stopDoorStates.map { it.doorRef })
            }

            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            dbFacade.closeSession(session)
        }

        // Busy doors are retried later; doors that were to be restarted wait for their removal.
        if (busyStopDoorRefs.isNotEmpty()) {
            val busyUnids = busyStopDoorRefs.map { it.unid }.toSet()
            // A door that was both stopped and started but whose removal was busy is held back
            // from startDoors. Adding it now would run alongside the old DoorState, so the retry
            // re-adds it after removal instead.
            val restartDoorUnids = startDoors.filter { busyUnids.contains(it.unid) }.map { it.unid }.toSet()
            startDoors.removeIf { it.unid in restartDoorUnids }
            scheduleRemoveDoorStates(busyStopDoorRefs, restartDoorUnids, 1)
        }

        if (logger.isDebugEnabled)
            logger.debug("startDoors: ${startDoors.size}")
        if (startDoors.isNotEmpty())
            // startDoors only decides whether addDoorStates is called; it is not passed on.
            addDoorStates()

        // Outside of the DB write transaction
        for (doorState in requeryOptionsDoorStates) {
            // This throws if executor is null. Tasks are keyed by door unid.
            executor!!.submit(doorState.doorUnid, doorState.logPrefix,
                    DoorRequeryOptionsTask(doorState.doorRef, doorState.logPrefix))
        }
    }

    private fun reportOnline(doorState: DoorState, session: Session) {
        // lastPing is set before updateDoorDevState so the update sees the new value.
        doorState.lastPing = System.currentTimeMillis()
        updateDoorDevState(doorState, session)
    }

}
