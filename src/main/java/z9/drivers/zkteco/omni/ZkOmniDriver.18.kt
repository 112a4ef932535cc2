package z9.drivers.zkteco.omni

import org.hibernate.Session
import org.joda.time.DateTime
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.policy.PolicyActionContext
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.AccountLinked
import z9.om.IntUnique
import z9.om.Partitioned
import z9.om.cred.Cred
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioTechnology
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.policy.ElevatorFloorAccessPolicyAssertion
import z9.om.policy.Policy
import z9.om.policy.PolicyVariablePolicyAssertion
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.util.NullSafe
import z9.xml.ControllerRef
import z9.xml.DevRef
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    companion object {
        /**
         * Platform passed to every SyncStateTracker this driver creates.
         */
        private val syncStateTrackerDevPlatform = DevPlatform.ZK_OMNI
    }

    private var executor: RoundRobinScheduledExecutorService? = null
    private val syncObjTypes: Array<SyncObjType>

    // ===== resync machinery

    inner class ControllerResync_singleDevRunnable(private val controllerUnid: Int) : Runnable {
        // Tasks still queued when shutdown starts return without touching the database.
        override fun run() {
            // check if it is time to stop this driver (shutdown in progress)
            if (stopping)
                return

            controllerResync_singleDev_correctThread(controllerUnid)
        }
    }


    // ===== helpers

    fun updateDoorDevState(doorState: DoorState, session: Session) {
        val lastPing = doorState.lastPing
        val lastCommRecentlyTimeoutMS: Long = 15L * 60L * 1000L // 15 minutes
        // Comm counts as recent only when a ping exists and is under 15 minutes old; a ping 14
        // minutes ago gives ONLINE, one 16 minutes ago or none gives OFFLINE.
        val lastCommRecently = (null != lastPing
            && System.currentTimeMillis() - lastPing < lastCommRecentlyTimeoutMS)

        // if we were able to comm with door recently, it must be ONLINE
        val commState: CommState? = if (lastCommRecently) {
            CommState.ONLINE
        } else {
            CommState.OFFLINE
        }

        // Always null, so the delta writes no offline reason even when OFFLINE.
        val commOfflineReason: CommOfflineReason? = null

        // Encryption state is reported only while comm is recent; otherwise the delta carries
        // null.
        val commEncryptionState: CommEncryptionState? = if (lastCommRecently) {
            if (doorState.doorDisableEncryption) {
                CommEncryptionState.UNENCRYPTED
            } else {
                CommEncryptionState.ENCRYPTED
            }
        } else {
            null
        }

        // The repeated null check lets the compiler treat lastPing as non-null; LAST_COMM is
        // written as null when comm is not recent.
        val lastCommStr = if (lastCommRecently && null != lastPing) {
            DateTime(lastPing).toString(ObjectModel.ISO_DATE_FORMAT)
        } else {
            null
        }

        // Serial number, comm state with its door event, offline reason, encryption and last comm
        // all go in one call.
        dbFacade.changeDevAspectState(doorState.logPrefix, session, doorState.doorUnid,
            DataDelta(DevAspect.SERIAL_NUMBER, doorState.doorRef.externalId),
            CommStateDelta(commState,
                EvtBuilder(DbFacade.commStateToDoorEvtCode(commState)).evtDevRef(doorState.doorRef)
                    .evtAccountRef(doorState.accountRef)
                    .evtPartitionRef(doorState.partitionRef)),
            CommOfflineReasonDelta(commOfflineReason),
            CommEncryptionStateDelta(commEncryptionState),
            DataDelta(DevAspect.LAST_COMM, lastCommStr),

            )
    }

    /**
     * Returns true when the object must not be sent to this door. Account and partition filters
     * apply only when the door's ref has a unid, and an object whose partition, or whose account
     * unid, is null passes that filter.
     */
    private fun skipDueToFilter(doorState: DoorState, o: Any): Boolean {

        doorState.accountRef?.let { accountRefCast ->

            // if we're filtering objects by Account
            if (accountRefCast.unid != null) {
                // if we're dealing with AccountLinked
                if (o is AccountLinked) {
                    val t = o.account
                    // An object with no account is skipped unless nullAccountMeansAllAccounts says
                    // a null account covers every account.
                    if (t == null) {

                        val act = DriverBase.nullAccountMeansAllAccounts(o)
                        if (!act) {
                            if (logger.isDebugEnabled) {
                                logger.debug(doorState.logPrefix + "skipDueToFilter=true for null Account and !nullAccountMeansAllAccounts")
                            }
                            return true
                        }


                    } else if (t.unid != null) {
                        if (t.unid != doorState.accountRef?.unid) {
                            if (logger.isDebugEnabled) {
                                logger.debug(doorState.logPrefix + "skipDueToFilter=true for Account not matching " + doorState.accountRef)
                            }
                            return true
                        }
                    }
                }
            }
        }

        doorState.partitionRef?.let { partitionRefCast ->

            // if we're filtering objects by Partition
            if (partitionRefCast.unid != null) {
                // if we're dealing with Partitioned
                if (o is Partitioned) {
                    val t = o.partition
                    if (t != null && t.unid != null) {
                        if (t.unid != doorState.partitionRef?.unid) {
                            if (logger.isDebugEnabled) {
                                logger.debug(doorState.logPrefix + "skipDueToFilter=true for Partition not matching " + doorState.partitionRef)
                            }
                            return true
                        }
                    }
                }
            }
        }

        // ignore non-door and non-controlled area objects
        if (o is Dev) {

            // get the type
            val devType = o.devType

            // if it's a non-Door
            if (devType != DevType.DOOR && devType != DevType.CONTROLLED_AREA) {
                if (logger.isDebugEnabled) {
                    logger.debug(doorState.logPrefix + "skipDueToFilter=true for devType=" + devType)
                }
                return true
            }

            // if it's not a controlled area
            if (devType != DevType.CONTROLLED_AREA) {

                // Throws IllegalStateException rather than letting a door with no unid match
                // nothing below.
                check(doorState.doorRef.unid != null) { "DoorState has null doorUnid" }
                val doorUnid: Int = doorState.doorRef.unid

                // check whether the device is the door itself or hangs off it
                var doorOrDescendant = false
                // Walks up the physicalParent chain until it runs out, so a device passes if it is
                // this door or sits anywhere beneath it.
                var dev: Dev? = o
                while (dev != null) {
                    if (NullSafe.equals(doorUnid, dev.unid)) {
                        doorOrDescendant = true
                        break
                    }
                    dev = dev.physicalParent
                }
                if (!doorOrDescendant) {
                    if (logger.isDebugEnabled) {
                        logger.debug(doorState.logPrefix + "skipDueToFilter=true for " + DevRef(o) + ": !doorOrDescendant")
                    }
                    return true
                }
            }
        }

        // all OK
        return false
    }

    /**
     * Children are set only for a CRED whose linked types include CRED_HOLDER and whose credHolder
     * is non-null; otherwise children are left untouched.
     */
    private fun buildSyncUpdateSpecUpdate(linkedSyncObjTypes: Set<SyncObjType>?, o: IntUnique): SyncUpdateSpec {

        // remote tag only for BioSampleData
        val omniRemoteTag: String? = if (o is BioSampleData) {
            buildBioSampleDataRemoteTag(o)
        } else {
            null
        }

        // build
        val syncUpdateSpec = SyncUpdateSpec.buildUpdate(o, omniRemoteTag, null)

        // add CredHolder if possible
        if (syncUpdateSpec.objType == SyncObjType.CRED
            && linkedSyncObjTypes != null
            && linkedSyncObjTypes.contains(SyncObjType.CRED_HOLDER)) {
            // This cast relies on the CRED objType check above.
            val objCred: Cred = o as Cred
            if (objCred.credHolder != null) {
                syncUpdateSpec.children = ArrayList()
                syncUpdateSpec.children.add(
                    SyncUpdateSpec.buildUpdate(objCred.credHolder, null, null))
            }
        }

        return syncUpdateSpec
    }

    /**
     * Returns null, so no tag is set, when the sample, its cred, the device-side pin or, for
     * fingerprints, the aspect or finger id is missing, or the technology has no mapping. Format
     * is checked before technology, so an ISO format wins whatever the technology; with pin 123,
     * ISO_FIR gives "BIODATA:123:9".
     */
    private fun buildBioSampleDataRemoteTag(bioSampleData: BioSampleData): String? {
        val bioSample = bioSampleData.sample ?: return null

        val cred: Cred = bioSample.cred ?: return null
        val pin = deviceSidePinForCred(cred) ?: return null

        return when (bioSample.format) {
            BioFormat.ISO_FIR -> "BIODATA:$pin:9"
            BioFormat.ISO_FACE -> "BIODATA:$pin:10"
            else -> when (bioSample.technology) {

                BioTechnology.INNO_LITE_SR_CAMERA -> "BIO:$pin:9"

                BioTechnology.INNO_LITE_SR_ISO -> "BIO:$pin:10"

                BioTechnology.FINGERPRINT -> {
                    val aspect = bioSample.aspect ?: return null
                    val fingerId = BioAspectMapping.aspectToFingerId(aspect, bioSample.duress ?: false)
                        ?: return null
                    "FP:$pin:$fingerId"
                }
                BioTechnology.RETINA -> "BIO:$pin:2"
                BioTechnology.IRIS -> "BIO:$pin:3"
                BioTechnology.FACE_RGB -> "BIO:$pin:4"
                BioTechnology.FACE_3D -> "BIO:$pin:5"
                BioTechnology.THREE_D_HAND -> "BIO:$pin:7"
                BioTechnology.VEIN -> "BIO:$pin:6"
                BioTechnology.VOICE -> "BIO:$pin:8"

                else -> null
            }
        }
    }

    /**
     * Must stay in step with parseHolidayRemoteTag. Holidays (5, type 1) and (7, type 2) give
     * "5:1,7:2"; an empty list gives "".
     */
    private fun createHolidayRemoteTag(holidays: List<Holiday>): String {
        return holidays.joinToString(separator = ",", transform = { "${it.date}:${it.holidayType}" })
    }

    /**
     * Entries without exactly one colon or with a non-integer part are dropped, so "" or a
     * malformed tag yields an empty list instead of an error.
     */
    private fun parseHolidayRemoteTag(remoteTag: String): List<Pair<Int, Int>> {
        return remoteTag.split(",").mapNotNull({
            val datePair = it.split(":")
            if (datePair.size == 2) {
                val date = datePair[0].toIntOrNull()
                val holidayType = datePair[1].toIntOrNull()
                if (date != null && holidayType != null) {
                    Pair(date, holidayType)
                } else {
                    null
                }
            } else {
                null
            }
        })
    }

    /**
     * Only CRED has a linked type, CRED_HOLDER; any other type gets an empty set.
     */
    private fun buildLinkedSyncObjSubTypes(syncObjType: SyncObjType): Set<SyncObjType> {
        val linkedSyncObjTypes = HashSet<SyncObjType>()

        // CredHolder
        if (syncObjType == SyncObjType.CRED) {
            linkedSyncObjTypes.add(SyncObjType.CRED_HOLDER)
        }

        return linkedSyncObjTypes
    }

    /**
     * The given types plus their linked types; the set collapses duplicates.
     */
    private fun buildSyncObjTypesWithLinked(syncObjTypes: Array<SyncObjType>): Set<SyncObjType> {
        val syncObjTypesWithLinked = HashSet<SyncObjType>()
        for (syncObjType in syncObjTypes) {
            syncObjTypesWithLinked.add(syncObjType)
            syncObjTypesWithLinked.addAll(buildLinkedSyncObjSubTypes(syncObjType))
        }

        return syncObjTypesWithLinked
    }

    // ===== drivery calls

    override fun controllerResync_singleDev(sessionHolder: SessionHolder, controller: Controller) {
        logger.info("${DriverBase.logPrefix(controller)}controllerResync_singleDev: ${ControllerRef(controller)}")
        if (!servicedByThisDriver(controller)) {
            throw IllegalArgumentException("Controller not serviced by this driver: ${ControllerRef(controller)}")
        }

        // Throws if the executor is not set. The work is queued under the controller unid instead
        // of running on the caller's thread.
        this.executor!!.submit(controller.unid, DriverBase.logPrefix(controller),
            ControllerResync_singleDevRunnable(controller.unid))
    }

    private fun controllerResync_singleDev_correctThread(controllerUnid: Int) {

        dbFacade.openSession().let { session ->
            try {
                DbFacade.beginTransactionIfNotActive(session)


                val controller = session.get(Controller::class.java, controllerUnid)
                // A controller deleted since the request is only logged; finally still closes the
                // session and nothing is committed.
                if (controller == null) {
                    logger.warn("Controller not in database: unid=${controllerUnid}")
                    return
                }

                // Checked again against the freshly loaded row, not the object the request came
                // with.
                if (!servicedByThisDriver(controller)) {
                    throw IllegalArgumentException("Controller not serviced by this driver: ${ControllerRef(controller)}")
                }

                // resync children
                for (dev in controller.physicalChildren) {

                    // load (again) from DB
                    val devReloaded: Dev = session.load(Dev::class.java, dev.unid) as Dev
                    // A child this driver does not service is skipped with a warning so the other
                    // children still resync.
                    if (!servicedByThisDriver(devReloaded)) {
                        logger.warn("${DriverBase.logPrefix(controller)}controllerResync_singleDev_correctThread: dev not serviced by this driver: ${DevRef(devReloaded)}")
                        continue
                    }

                    // this will re-schedule
                    val logPrefix: String = DriverBase.logPrefix(dev)
                    // Each door gets its own task under its own unid instead of being resynced
                    // inline here.
                    this.executor!!.submit(dev.unid, logPrefix,
                        DoorResync_singleDevRunnable(EvtDevRef(dev), logPrefix))
                }

                // inform the system
                dbFacade.saveEvt(DriverBase.logPrefix(controller), session,
                    EvtBuilder(EvtCode.CONTROLLER_RESYNC).dev(controller))

                // The CONTROLLER_RESYNC event is committed only after every child is submitted; an
                // exception skips the commit and finally closes the session.
                DbFacade.flushAndCommit(session)
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }

    override fun doorResync_singleDev(sessionHolder: SessionHolder, door: Door) {
        val logPrefix: String = DriverBase.logPrefix(door)
        logger.info("${logPrefix}doorResync_singleDev: ${DoorRef(door)}")
        if (!doorServicedByThisDriver(door))
            throw IllegalArgumentException("Door not serviced by this driver: ${DoorRef(door)}")

        // this will re-schedule
        this.executor!!.submit(door.unid, logPrefix, DoorResync_singleDevRunnable(EvtDevRef(door), logPrefix))
    }

    private fun doorResync_singleDev_correctThread(doorState: DoorState) {
        val doorUnid = doorState.doorUnid
        dbFacade.openSession().let { session ->
            try {
                DbFacade.beginTransactionIfNotActive(session)

                // fetch Door
                val door = session.load(Door::class.java, doorUnid) as Door

                // clear SyncState
                DbFacade.clearSyncState(session, door)
                // The tracker is rebuilt right after the stored sync state is cleared, so memory
                // and database both start from nothing, and it is opened in the same session.
                doorState.syncStateTracker = SyncStateTracker(SyncDestinationType.DEV,
                    doorState.doorRef.unid.toString(), doorState.accountUnid,
                    syncStateTrackerDevPlatform, doorState.logPrefix)
                doorState.syncStateTracker.open(session)

                // refresh time zone
                doorState.refreshTimeZone(door)

                // clear stuff
                doorState.clearAllRejections()
                doorState.staticState.reset()
                doorState.doorModeConfirmation.clear()

                // set the initial get-options command
                setInitialGetOptionsCommand(doorState)

                // generate an event for visibility
                dbFacade.saveEvt(doorState.logPrefix, session,
                    EvtBuilder(EvtCode.DOOR_RESYNC).dev(door))

                DbFacade.flushAndCommit(session)
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }

    /**
     * Both handlers below only log at debug and change nothing.
     */
    override fun supportPolicyAssertions(): Boolean {
        return true
    }

    override fun executePolicyVariablePolicyAssertion(policy: Policy?,
                                                      context: PolicyActionContext?, state: Boolean,
                                                      assertion: PolicyVariablePolicyAssertion?, sessionHolder: SessionHolder?, logPrefix: String?) {
        if (logger.isDebugEnabled) {
            logger.debug(logPrefix + "executePolicyVariablePolicyAssertion: not applicable to ZK Omni, ignoring")
        }
    }

    override fun executeElevatorFloorAccessPolicyAssertion(policy: Policy?,
                                                           context: PolicyActionContext?, state: Boolean,
                                                           assertion: ElevatorFloorAccessPolicyAssertion?, sessionHolder: SessionHolder?, logPrefix: String?) {
        if (logger.isDebugEnabled) {
            logger.debug(logPrefix + "executeElevatorFloorAccessPolicyAssertion: not applicable to ZK Omni, ignoring")
        }
    }

}
