package z9.drivers.zkteco.omni

import kotlin.Pair
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.FirstCard
import z9.drivers.zkteco.omni.om.records.FirstCardDelete
import z9.drivers.zkteco.omni.om.records.HolidayDelete
import z9.drivers.zkteco.omni.om.records.MultiMCardDelete
import z9.drivers.zkteco.omni.om.records.TimeZoneDelete
import z9.drivers.zkteco.omni.om.records.WGFormatDelete
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.IntUnique
import z9.om.cred.Cred
import z9.om.credholder.CredHolder
import z9.om.dev.MultiCredDoorAccessRestriction
import z9.om.dev.types.Door
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

/**
 * Driver for ZKTeco Omni door controllers.
 *
 * Per-door state is passed in as [DoorState].
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
    companion object {
        /**
         * Enable multi-card user mode.
         *
         * When enabled, CredHolders without credentials that open the door are pushed as
         * device users, and revoked again once they no longer open it.
         */
        private var MULTI_CARD_USER_MODE_ENABLED = true

        /**
         * Date format option used when building device user records.
         */
        private val DATE_FORMAT_OPTION: ZkOmniDateFormat.DateFormatOption =
            ZkOmniDateFormat.DateFormatOption.FORMAT_1_SECONDS
    }

    /**
     * Build multi-card user mappings from a MultiCredDoorAccessRestriction.
     *
     * Builds the MultiMCard commands for the restriction and stores them in
     * [DoorState.pendingMultiMCardCommands].
     */
    private fun buildMultiCardMappings(
        doorState: DoorState,
        restriction: MultiCredDoorAccessRestriction,
        session: Session,
        logPrefix: String
    ) {
        val domain2ZkOmni = doorState.domain2ZkOmni

        // Assign groups for the CredHolderTypes of the restriction's elements
        val elements = restriction.elements ?: emptySet()
        for (element in elements) {
            val credHolderType = element.credHolderType
            // CredHolderTypes without a unid get no group.
            if (credHolderType?.unid == null) continue

            // Groups are assigned before toMultiMCard runs so the record can look them up. When
            // the group limit is hit, the type is logged and skipped and the rest continue.
            try {
                doorState.credHolderTypeGroupMap.assignNextGroup(credHolderType.unid)
            } catch (e: MaxCredHolderTypeGroupException) {
                logger.warn("${logPrefix}buildMultiCardMappings: ${e.message}")
            }
        }

        // The builder continues numbering from the door's commandId. The advanced id is stored
        // back only when commands were built.
        val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
        val doorNo = 1

        // Delete all existing multi-card dtos
        commandBuilder.delete(MultiMCardDelete.ALL)

        // Build MultiMCard dto: ONE record for the entire restriction
        try {
            val multiMCard = domain2ZkOmni.toMultiMCard(restriction, doorNo, 0, doorState.credHolderTypeGroupMap)
            commandBuilder.update(multiMCard)
            logger.info("${logPrefix}buildMultiCardMappings: Added MultiMCard for restriction unid=${restriction.unid}")
        } catch (e: UnconvertableDomainObjectException) {
            logger.warn("${logPrefix}buildMultiCardMappings: Skipping restriction unid=${restriction.unid}: ${e.message}")
        }

        val commandsStr = commandBuilder.build()
        if (commandsStr.isNotEmpty()) {
            doorState.pendingMultiMCardCommands = commandsStr
            doorState.commandId = commandBuilder.commandId
            logger.info("${logPrefix}buildMultiCardMappings: Built ${commandBuilder.commands.size} multi-card commands")
        } else {
            // Clears any commands left pending from an earlier build.
            doorState.pendingMultiMCardCommands = null
            logger.info("${logPrefix}buildMultiCardMappings: No multi-card commands to send")
        }
    }

    /**
     * Build first-card dtos from the synced Creds of this door.
     *
     * Sends a FirstCard dto for every synced Cred whose
     * DoorAccessModifiers.firstCredUnlock == true, and stores the commands in
     * [DoorState.pendingFirstCardCommands].
     */
    private fun buildFirstCardRecords(
        doorState: DoorState,
        door: Door,
        session: Session,
        logPrefix: String
    ) {
        val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
        val doorNo = 1
        val timezone = 1

        // Delete all existing first-card dtos
        commandBuilder.delete(FirstCardDelete.ALL)

        var firstCardCount = 0

        // Iterate the synced CRED elements
        val credSyncElements = doorState.syncStateTracker.getSyncStateElements_NoChange(
            session, SyncObjType.CRED, 0
        )

        for (syncElement in credSyncElements) {
            try {
                // Load the Cred to check DoorAccessModifiers
                val cred = DbFacade.getNoCache(session, Cred::class.java, syncElement.objUnid) as Cred?
                if (cred == null) {
                    logger.debug("${logPrefix}buildFirstCardRecords: Cred not found for objUnid=${syncElement.objUnid}")
                    continue
                }

                // Check if firstCredUnlock is enabled via DoorAccessModifiers
                val accessModifiers = AccessTransaction.getDoorAccessModifiers(cred)
                // Comparing with `== true` also treats a null flag as off.
                if (accessModifiers.firstCredUnlock == true) {
                    val firstCard = FirstCard(
                        doorNo = doorNo,
                        timezone = timezone,
                        pin = cred.unid  // Use cred unid as PIN
                    )
                    commandBuilder.update(firstCard)
                    firstCardCount++
                    logger.info("${logPrefix}buildFirstCardRecords: Added first-card record for cred unid=${cred.unid}")
                }
            } catch (e: Exception) {
                logger.warn("${logPrefix}buildFirstCardRecords: Error processing cred objUnid=${syncElement.objUnid}: ${e.message}")
            }
        }

        val commandsStr = commandBuilder.build()
        if (commandsStr.isNotEmpty()) {
            doorState.pendingFirstCardCommands = commandsStr
            doorState.commandId = commandBuilder.commandId
            logger.info("${logPrefix}buildFirstCardRecords: Built ${commandBuilder.commands.size} first-card commands ($firstCardCount first-card users)")
        } else {
            doorState.pendingFirstCardCommands = null
            logger.info("${logPrefix}buildFirstCardRecords: No first-card commands to send")
        }
    }
    /**
     * Build remoteTag for multi-card user credential SyncStateElements.
     *
     * Format: "MCU:cred_holder_unid:card_number_hex"
     *
     * @param credHolderUnid The CredHolder UNID
     * @param cardNoHex Card number (hex string), null for user-only element
     * @return Remote tag for the SyncStateElement
     */
    private fun buildMulCardCredRemoteTag(credHolderUnid: Int, cardNoHex: String?): String {
        // For example, (42, "1A2B") gives "MCU:42:1A2B" and (42, null) gives "MCU:42:", which
        // parseMulCardCredRemoteTag reads back as (42, null).
        return "MCU:$credHolderUnid:${cardNoHex ?: ""}"
    }

    private fun parseMulCardCredRemoteTag(remoteTag: String?): Pair<Int, String?>? {
        if (remoteTag == null || !remoteTag.startsWith("MCU:")) {
            return null
        }

        // With `limit = 2`, any further colons stay inside the card part. "MCU:42:" gives (42,
        // null), "MCU:42" gives null because it has only one part, and "MCU:x:1A" gives null
        // because the unid is not a number.
        val parts = remoteTag.removePrefix("MCU:").split(":", limit = 2)
        if (parts.size != 2) {
            return null
        }

        val credHolderUnid = parts[0].toIntOrNull() ?: return null
        val cardNoHex = parts[1].ifEmpty { null }

        return Pair(credHolderUnid, cardNoHex)
    }

    /**
     * Build the ApiDelete object for a sync task element based on object type.
     *
     * Dispatches deletion commands by SyncObjType:
     * - HOL_TYPE: Removes the holiday type slot
     * - HOL: Deletes Holiday records from the device
     * - SCHED: Deletes Timezone records from the device
     * - BIO_SAMPLE_DATA: Deletes the biometric record named by the element's remote tag
     * - DATA_FORMAT: Deletes the WGFormat in the freed slot
     * - Others: Not yet supported
     *
     * @param doorState Door state for device state access
     * @param taskElement The task element to build the delete for
     * @param session Database session
     */
    private fun domain2ApiDelete(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session) {
        val remoteTag = taskElement.syncStateElement.remoteTag

        taskElement.apiDelete = when (taskElement.syncObjType) {
            SyncObjType.HOL_TYPE -> {
                // Holiday types only free their slot in the map, and the device is sent nothing.
                val slot = doorState.holTypeSlotMap.parseRemoteTag(remoteTag)
                if (slot != null) {
                    doorState.holTypeSlotMap.removeHolType(taskElement.objUnid)
                    logger.info("${doorState.logPrefix}domain2ApiDelete: HOL_TYPE removed slot $slot for unid=${taskElement.objUnid}")
                } else {
                    logger.debug("${doorState.logPrefix}domain2ApiDelete: HOL_TYPE has no valid remoteTag: $remoteTag")
                }
                null  // No delete command for holiday types
            }

            SyncObjType.HOL -> {
                if (remoteTag != null) {
                    val dates = parseHolidayRemoteTag(remoteTag)
                    if (dates.isNotEmpty()) {
                        // Only the date of each parsed pair is used. Repeated dates collapse so
                        // each date gets a single HolidayDelete.
                        val uniqueDates = dates.map { it.first }.distinct()
                        logger.info("${doorState.logPrefix}domain2ApiDelete: HOL deleting ${uniqueDates.size} holiday dates for unid=${taskElement.objUnid}")
                        uniqueDates.map { HolidayDelete(it) }
                    } else {
                        logger.warn("${doorState.logPrefix}domain2ApiDelete: HOL has no valid dates in remoteTag: $remoteTag")
                        null
                    }
                } else {
                    logger.debug("${doorState.logPrefix}domain2ApiDelete: HOL has no remoteTag")
                    null
                }
            }

            SyncObjType.SCHED -> {
                // The slot is read from the remote tag before the schedule is removed from the
                // map, and that slot is then deleted on the device.
                val slot = doorState.timezoneSlotMap.parseRemoteTag(remoteTag)
                if (slot != null) {
                    doorState.timezoneSlotMap.removeSchedule(taskElement.objUnid)
                    TimeZoneDelete(slot)
                } else {
                    logger.warn("${doorState.logPrefix}domain2ApiDelete: SCHED has no valid remoteTag: $remoteTag")
                    null
                }
            }

            SyncObjType.BIO_SAMPLE_DATA -> {
                PinRevocation.bioDeleteForRemoteTag(bioRemoteTagOf(taskElement.syncStateElement)).also {
                    if (it == null) {
                        logger.warn("${doorState.logPrefix}domain2ApiDelete: BIO_SAMPLE_DATA has no usable remoteTag: $remoteTag")
                    }
                }
            }

            SyncObjType.DATA_FORMAT -> {
                // The slot is read from the remote tag before the format is removed from the map,
                // and the WGFormat in that slot is deleted.
                val slot = doorState.dataFormatSlotMap.parseRemoteTag(remoteTag)
                if (slot != null) {
                    doorState.dataFormatSlotMap.removeFormat(taskElement.objUnid)
                    WGFormatDelete(slot)
                } else {
                    logger.warn("${doorState.logPrefix}domain2ApiDelete: DATA_FORMAT has no valid remoteTag: $remoteTag")
                    null
                }
            }

            else -> null
        }

        if (taskElement.apiDelete == null) {
            logger.warn("${doorState.logPrefix}domain2ApiDelete: TODO: ${taskElement.syncObjType} for remoteTag=$remoteTag")
        }
    }

    /**
     * Apply the current state of a CredHolder that has just changed.
     *
     * A CredHolder that fails the door's filters is treated like a deleted one. In multi-card
     * user mode:
     *
     * - Has credentials -> settle the element only.
     * - No credentials and opens this door -> push a device user (once per batch) and tag the
     *   element as pushed here.
     * - Pushed here, no longer opens this door and no cred element tracks its pin -> revoke the
     *   device user ([CredRevocation], once per batch).
     * - Otherwise -> settle the element without the pushed-here tag.
     *
     * @param element The CredHolder element that changed (update or delete)
     */
    private fun applyCredHolderChange(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        oRaw: Any?,
        seenMulCardCredHolderUnids: MutableSet<Int>,
        revokedPinsThisBatch: MutableSet<Int>,
        taskElements: MutableList<ApiSyncTaskElement>
    ) {
        // A CredHolder that is missing, fails the tracker's filters or is skipped by the door
        // filter becomes null here, and from then on is handled exactly like a deleted one.
        val credHolder = if (oRaw != null && doorState.syncStateTracker.passesFilters(oRaw) &&
            !skipDueToFilter(doorState, oRaw)
        ) oRaw as CredHolder else null
        val pin = element.objUnid
        // Whether this door already pushed the CredHolder as a device user
        val pushedHere = element.unid != null &&
            element.remoteTag == credHolderPushedHereTag(pin!!)
        val pojoClass = CredHolder::class.java

        if (MULTI_CARD_USER_MODE_ENABLED) {
            if (credHolder != null && credHolder.creds.isNotEmpty()) {
                settleCredHolderElement(doorState, session, element, credHolder, pushedHere)
                return
            }
            if (credHolder != null && credHolderOpensDoor(doorState, credHolder)) {
                // `add` returns false for a CredHolder already pushed earlier in this batch. The
                // repeat only settles its element, so one device user gets one push task.
                if (!seenMulCardCredHolderUnids.add(pin!!)) {
                    settleCredHolderElement(doorState, session, element, credHolder, pushedHere)
                    return
                }

                // Timezone slot of the CredHolder's schedule, claiming one if the schedule has
                // none yet; slot 1 without a schedule.
                val timezone = try {
                    doorState.domain2ZkOmni.getScheduleForCredHolder(credHolder)?.let {
                        doorState.timezoneSlotMap.getSlot(it.unid) ?: resolveSlotForUnpushedSched(doorState, it, session)
                    } ?: 1
                } catch (e: UnconvertableDomainObjectException) {
                    logger.info("${doorState.logPrefix}applyCredHolderChange: credHolder ${credHolder.unid} opens this door, but on no timezone slot yet: $e")
                    return
                }

                logger.info("${doorState.logPrefix}applyCredHolderChange: credHolder ${credHolder.unid} has no credentials and opens this door; pushing device user $pin")
                // The task's spec writes the pushed-here tag, so the element counts as pushed here
                // once the task is applied.
                val pushTask = ApiSyncTaskElement(element, SyncObjType.CRED_HOLDER, pojoClass,
                    pin, credHolder,
                    SyncUpdateSpec.buildUpdate(credHolder as IntUnique, credHolderPushedHereTag(pin), null))
                pushTask.apiUpdate = doorState.domain2ZkOmni.buildUserTupleForCredHolder(
                    credHolder, timezone, DATE_FORMAT_OPTION, doorState.credHolderTypeGroupMap
                )
                recordPushedPin(doorState, session, pin)
                taskElements += pushTask
                return
            }
            if (pushedHere) {
                // Only a pin that no cred element tracks is revoked, so a device user still backed
                // by a card stays. The pin goes into revokedPinsThisBatch only when the first test
                // passes, and `add` returns false on a repeat, so each pin is revoked at most once
                // per batch.
                if (!credElementTracksPin(doorState, session, pin!!) && revokedPinsThisBatch.add(pin)) {
                    logger.info("${doorState.logPrefix}applyCredHolderChange: credHolder $pin no longer opens this door; deleting device user $pin")

                    // A gone CredHolder gets its element deleted. A present one keeps its element
                    // but loses the pushed-here tag.
                    val spec = if (credHolder == null)
                        SyncUpdateSpec.buildDelete(pojoClass, pin)
                    else SyncUpdateSpec.buildUpdate(credHolder as IntUnique, null, null)

                    val revokeTask = ApiSyncTaskElement(element, SyncObjType.CRED_HOLDER, pojoClass,
                        pin, credHolder, spec)
                    revokeTask.apiDelete = CredRevocation(
                        pin,
                        null,
                        false,
                        bioElementsForPin(doorState, session, pin),
                    )
                    taskElements += revokeTask
                    return
                }
            }
            // Anything else clears the pushed-here tag. Either this door never pushed the user, or
            // a cred element still tracks the pin, or the pin was already revoked in this batch.
            settleCredHolderElement(doorState, session, element, credHolder, pushedHere = false)
            return
        }
        // With multi-card user mode off, the element keeps whatever pushed-here state it already
        // had.
        settleCredHolderElement(doorState, session, element, credHolder, pushedHere)
    }

    /** Remote tag of a CredHolder element whose device user was pushed by this door. */
    private fun credHolderPushedHereTag(pin: Int): String {
        return buildMulCardCredRemoteTag(pin, null)
    }

    /** Settle the CredHolder element: delete it for a gone CredHolder, otherwise update it (tagged when pushed here). */
    private fun settleCredHolderElement(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        credHolder: CredHolder?,
        pushedHere: Boolean
    ) {
        // No CredHolder and no stored element means there is nothing to delete or update.
        if (credHolder == null && element.unid == null) return
        DbFacade.beginTransactionIfNotActive(session)
        val syncStateTracker = doorState.syncStateTracker
        val spec = if (credHolder == null) {
            SyncUpdateSpec.buildDelete(CredHolder::class.java, element.objUnid)
        } else {
            val tag = if (pushedHere) credHolderPushedHereTag(credHolder.unid) else null
            SyncUpdateSpec.buildUpdate(credHolder as IntUnique, tag, null)
        }
        syncStateTracker.execute(session, spec)
    }

    /** Set the tag of the single CredHolder element for `credHolderUnid` to `tag`, transactionally. */
    private fun setCredHolderElementPushedHere(doorState: DoorState, session: Session, credHolderUnid: Int, pushedHere: Boolean) {
        val el = doorState.syncStateTracker.getPrimarySyncStateElement(session, SyncObjType.CRED_HOLDER, credHolderUnid)
        // For credHolderUnid 42, wantTag is "MCU:42:" when pushed here and null otherwise.
        val wantTag = if (pushedHere) credHolderPushedHereTag(credHolderUnid) else null
        // Only write when the tag changes: no element and nothing to tag needs nothing, and a
        // matching tag needs no database write.
        if ((el != null || pushedHere) && (el == null || el.remoteTag != wantTag)) {
            DbFacade.beginTransactionIfNotActive(session)
            // Keep the element's objTag, objVersion (-1 without one) and remoteExtra; only the tag changes.
            doorState.syncStateTracker.execute(
                session,
                SyncUpdateSpec.buildUpdate(
                    SyncObjType.CRED_HOLDER, credHolderUnid, el?.objTag, el?.objVersion ?: -1,
                    wantTag, el?.remoteExtra
                )
            )
        }
    }
}
