package z9.drivers.zkteco.omni

import java.math.BigInteger
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.hibernate.Criteria
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbChange
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.MulCardCredApiUpdate
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.IntUnique
import z9.om.ObjPropertyAuto
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.dataformat.DataFormat
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtNodeRef
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sync.SyncObjType
import z9.presentation.SoftwareVersion

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase {
    companion object {
        /** Feature flag: when true, creds are pushed as multi-card-user records
         * instead of as a single userTuple. When the credholder has no main card
         * (both records of the MulCardCredApiUpdate are null), the API send is
         * skipped and the sync state is written directly. */
        private var MULTI_CARD_USER_MODE_ENABLED = true

        /** ZK Omni date format for validity dates */
        private val DATE_FORMAT_OPTION = ZkOmniDateFormat.DateFormatOption.FORMAT_1_SECONDS
    }

    private var executor: RoundRobinScheduledExecutorService? = null

    private val secureRandom: SecureRandom = SecureRandom()

    /**
     * Keyed by door externalId. Entries are never removed here, so a door keeps one session id for
     * the life of this driver instance.
     */
    private val sessionIds: ConcurrentHashMap<String?, String> = ConcurrentHashMap<String?, String>()

    private fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session,
                                 seenMulCardCredHolderUnids: MutableSet<Int>, seenMulCardMainCardHolderUnids: MutableSet<Int>) {
        val domain2ZkOmni: Domain2ZkOmni = doorState.domain2ZkOmni!!
        taskElement.apiUpdate = when (taskElement.syncObjType) {
            SyncObjType.HOL_TYPE -> {
                val holType: HolType = taskElement.obj as HolType
                // Claim a slot for this HolType
                val existingSlot: Int? = doorState.holTypeSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)
                val holTypeSlot: Int
                // A remote tag that parses to a slot means the slot was claimed before. It is
                // re-registered in the map so it stays reserved with the same number, and only a
                // newly claimed slot writes a new remote tag.
                if (existingSlot != null) {
                    doorState.holTypeSlotMap.assignSlot(existingSlot, holType.unid)
                    holTypeSlot = existingSlot
                } else {
                    try {
                        holTypeSlot = doorState.holTypeSlotMap.assignNextSlot(holType.unid)
                        taskElement.syncUpdateSpec?.remoteTag = doorState.holTypeSlotMap.createRemoteTag(holTypeSlot)
                    } catch (e: MaxHolTypeSlotException) {
                        logger.warn(doorState.logPrefix + "domain2ApiUpdate: HOL_TYPE: " + e.message)
                        throw SkipDomainObjectException(e.message ?: "Max holiday type slots exceeded")
                    }
                }
                logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL_TYPE assigned slot " + holTypeSlot + " for unid=" + holType.unid)
                // No API command needed for HolType - slot assignment is internal state
                null
            }
            SyncObjType.HOL -> {
                val hol: Hol = taskElement.obj as Hol
                val holidays: List<Holiday>
                try {
                    holidays = domain2ZkOmni.toHolidays(hol, doorState.holTypeSlotMap)
                    // Store computed holiday dates as remote tag
                    val remoteTag: String? = createHolidayRemoteTag(holidays)
                    taskElement.syncUpdateSpec?.remoteTag = remoteTag
                    logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL generated " + holidays.size + " holiday records for unid=" + hol.unid)
                    holidays
                } catch (e: SkipDomainObjectException) {
                    logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL skipped for unid=" + hol.unid + ": " + e.message)
                    null
                }
            }
            SyncObjType.SCHED -> {
                val sched: Sched = taskElement.obj as Sched
                // Claim a timezone slot for this Sched
                val existingSlot: Int? = doorState.timezoneSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)
                val timezoneSlot: Int
                if (existingSlot != null) {
                    doorState.timezoneSlotMap.assignSlot(existingSlot, sched.unid)
                    timezoneSlot = existingSlot
                } else {
                    try {
                        timezoneSlot = doorState.timezoneSlotMap.assignNextSlot(sched.unid)
                        taskElement.syncUpdateSpec?.remoteTag = doorState.timezoneSlotMap.createRemoteTag(timezoneSlot)
                    } catch (e: MaxTimezoneSlotException) {
                        logger.warn(doorState.logPrefix + "domain2ApiUpdate: SCHED: " + e.message)
                        throw SkipDomainObjectException(e.message ?: "Max timezone slots exceeded")
                    }
                }
                domain2ZkOmni.toTimeZone(sched, timezoneSlot, doorState.holTypeSlotMap)
            }
            SyncObjType.CRED -> {
                val cred: Cred = taskElement.obj as Cred
                // Determine timezone from credential's sched
                val timezoneId: Int
                val sched: Sched? = domain2ZkOmni.getScheduleForCred(cred)
                if (sched != null) {
                    // If the sched has no slot yet, resolve one now
                    timezoneId = doorState.timezoneSlotMap.getSlot(sched.unid)
                        ?: resolveSlotForUnpushedSched(doorState, sched, session)
                } else {
                    // Creds without a sched always use timezone 1.
                    timezoneId = 1 // Default timezone
                }

                // When ENABLED, push the cred as a multi-card user.
                // When DISABLED, fall back to the legacy userTuple path.
                val credHolder: CredHolder? = cred.getCredHolder()
                if (MULTI_CARD_USER_MODE_ENABLED) {
                    if (credHolder == null) {
                        // Multi-card users require a credHolder; without one the Pin
                        // space would collide with credHolder.unid values.
                        throw SkipDomainObjectException("multi-card-user mode does not push creds without a credHolder; "
                                + "Pin space would collide with credHolder.unid")
                    }
                    val cardPin: CardPin? = cred.getCardPin()
                    val credNum: BigInteger? = (if (cardPin != null) cardPin.getCredNum() else null)
                    val isFirstForHolder: Boolean = !seenMulCardCredHolderUnids.contains(credHolder.unid)
                    // Only a cred with a card number can be the main card, and only the first such
                    // cred seen for a holder becomes it, because the sets keep state across calls.
                    // The order in which creds arrive therefore decides which card is main.
                    val isMainCard: Boolean = (credNum != null
                            && !seenMulCardMainCardHolderUnids.contains(credHolder.unid))

                    val apiUpdate: MulCardCredApiUpdate = domain2ZkOmni.toMulCardCredApiUpdate(
                        cred, credHolder, isFirstForHolder, isMainCard, timezoneId,
                        DATE_FORMAT_OPTION, doorState.credHolderTypeGroupMap)

                    // The holder is marked as seen only after the update is built, so
                    // isFirstForHolder and isMainCard above still reflect the state before this
                    // cred.
                    seenMulCardCredHolderUnids.add(credHolder.unid)
                    if (isMainCard) {
                        seenMulCardMainCardHolderUnids.add(credHolder.unid)
                    }

                    // Remote tag carries the credHolder unid and the card number in hex
                    taskElement.syncUpdateSpec?.remoteTag = buildMulCardCredRemoteTag(
                        credHolder.unid, if (credNum != null) credNum.toString(16) else null)

                    recordPushedPin(doorState, session, credHolder.unid)

                    // When the credHolder has no main card, apiUpdate.userTuple and
                    // apiUpdate.mulCardUser are both null: nothing is sent, and the
                    // sync update is written directly instead.
                    if (apiUpdate.userTuple == null && apiUpdate.mulCardUser == null) {
                        // Nothing goes through the API for this cred, so its sync state is written
                        // here in the given session, and a transaction must be open before the
                        // tracker runs.
                        DbFacade.beginTransactionIfNotActive(session)
                        taskElement.syncUpdateSpec?.let { doorState.syncStateTracker.execute(session, it) }
                        null
                    } else {
                        apiUpdate
                    }
                } else {
                    val toUserTuple: UserTuple? = domain2ZkOmni.toUserTuple(
                        cred, timezoneId.toInt(), DATE_FORMAT_OPTION, doorState.credHolderTypeGroupMap)

                    // The legacy path records the cred's own unid as the pushed Pin, while
                    // multi-card mode records the credHolder unid, so the two modes fill different
                    // Pin spaces.
                    recordPushedPin(doorState, session, cred.unid)

                    toUserTuple
                }
            }
            SyncObjType.BIO_SAMPLE_DATA -> {
                val bioSampleData: BioSampleData = taskElement.obj as BioSampleData
                // Dispatch by biometric format
                val sample: BioSample? = bioSampleData.getSample()
                val format: BioFormat? = (if (sample != null) sample.getFormat() else null)
                when (format) {
                    BioSample.FORMAT_ACCUFACE_IMAGE, BioSample.FORMAT_ACCUFACE_TEMPLATE -> domain2ZkOmni.toBioData(bioSampleData, doorState.multiBioPhotoSupport, doorState.multiBioDataSupport, doorState.multiBioVersion)
                    BioSample.FORMAT_V10_TEMPLATE -> domain2ZkOmni.toTemplateV10(bioSampleData)
                    else -> domain2ZkOmni.toBioPhoto(bioSampleData, doorState.multiBioPhotoSupport, doorState.multiBioDataSupport)
                }
            }
            SyncObjType.DATA_FORMAT -> {
                // The safe cast sends any DataFormat that is not a BinaryFormat to the final
                // branch, which sends nothing.
                val binaryFormat: BinaryFormat? = taskElement.obj as? BinaryFormat
                if (binaryFormat != null && DbFacade.allDataLayoutsDisabled(binaryFormat as DataFormat)) {
                    // With all layouts disabled, a format that already holds a slot is skipped and
                    // its sync state left as is. One without a slot has its sync state written
                    // directly and nothing sent.
                    if (doorState.dataFormatSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag) != null) {
                        throw SkipDomainObjectException("all data layouts disabled")
                    }
                    // No existing slot: nothing is sent, the sync state is updated directly
                    doorState.syncStateTracker.execute(session, SyncUpdateSpec.buildUpdate(binaryFormat as IntUnique, null, null))
                    null
                } else if (binaryFormat != null) {
                    // Claim a slot for this DataFormat
                    val existingSlot: Int? = doorState.dataFormatSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)
                    val dfSlot: Int
                    if (existingSlot != null) {
                        doorState.dataFormatSlotMap.assignSlot(existingSlot, binaryFormat.unid)
                        dfSlot = existingSlot
                    } else {
                        try {
                            dfSlot = doorState.dataFormatSlotMap.assignNextSlot(binaryFormat.unid)
                            taskElement.syncUpdateSpec?.remoteTag = doorState.dataFormatSlotMap.createRemoteTag(dfSlot)
                        } catch (e: MaxDataFormatSlotException) {
                            logger.warn(doorState.logPrefix + "domain2ApiUpdate: DATA_FORMAT: " + e.message)
                            throw SkipDomainObjectException(e.message ?: "Max data format slots exceeded")
                        }
                    }
                    domain2ZkOmni.toWGFormat(binaryFormat, dfSlot)
                } else {
                    logger.debug(doorState.logPrefix + "domain2ApiUpdate: DATA_FORMAT: not a BinaryFormat, skipping")
                    null
                }
            }
            else -> null
        }

        // A null apiUpdate means nothing is sent for this element. Several branches above also
        // update the sync state directly in that case.
        if (taskElement.apiUpdate == null) {
            logger.info(doorState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": no apiUpdate")
        } else {
            logger.info(doorState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": " + taskElement.apiUpdate)
        }
    }

    private fun getServerName(): String {
        val evtNodeRef: EvtNodeRef? = daemonGlobals.evtNodeRef
        // Falls back to the product name when there is no event node ref.
        return evtNodeRef?.name ?: SoftwareVersion.PRODUCT
    }

    private fun generateRegistryCode(door: Door): String {
        if (door.externalId == null) {
            throw IllegalArgumentException("Door externalId is null")
        }

        // The same externalId always gives the same code. A negative hash keeps its sign in the
        // hex form, for example -255 becomes "-ff".
        return door.externalId.hashCode().toString(16)
    }

    private fun generateSessionId(doorState: DoorState): String {
        return sessionIds.computeIfAbsent(doorState.doorRef.externalId) {
            val bytes = ByteArray(16)
            secureRandom.nextBytes(bytes)
            // 16 random bytes become 32 lowercase hex characters, two per byte, for example byte
            // 0x0a becomes "0a".
            bytes.joinToString("") { b -> "%02x".format(b) }
        }
    }

    inner class DbChangesRunnable(private val changes: List<DbChange>) : Runnable {
        override fun run() {
            // Any exception from one batch of changes is logged here instead of propagating to the
            // executor.
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {
            onDbChanges_CorrectThread(changes)
        }
    }

    override fun onDbChanges(changes: List<DbChange>) {
        // While executor is null, the changes are dropped.
        executor?.submit(null, DbChangesRunnable(changes))
    }

    internal fun submitDevStateSweep() {
        // The LinkedHashSet drops duplicate door and account pairs and keeps the query order for
        // submission.
        val devRefs: MutableSet<Pair<EvtDevRef, EvtAccountRef?>> = LinkedHashSet<Pair<EvtDevRef, EvtAccountRef?>>()
        val session: Session = dbFacade.openSession()
        try {
            val criteria: Criteria = session.createCriteria(Door::class.java)
            criteria.add(Restrictions.`in`(ObjPropertyAuto.Door.devMod.propertyName, listOf(DevMod.DOOR_ZK_OMNI, DevMod.DOOR_ZK_OMNI_AC20, DevMod.DOOR_ZK_OMNI_AC30)))
            for (dev in criteria.list() as List<Door>) {
                devRefs.add(Pair(EvtDevRef(dev), (if (dev.getAccount() == null) null else EvtAccountRef(dev.getAccount()))))
            }
        } finally {
            dbFacade.closeSession(session)
        }
        for (accountDev in devRefs) {
            val logPrefix = DriverBase.logPrefix(accountDev.first, accountDev.second)
            executor!!.submit(
                accountDev.first.unid,
                logPrefix,
                DevStateRunnable_SingleDoor(accountDev.first, logPrefix))
        }
    }
}
