package z9.drivers.zkteco.omni

import io.javalin.http.Context
import net.jcip.annotations.GuardedBy
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.bio.BioSampleData
import z9.om.dev.Dev
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.sched.Sched
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
    private val SCHED_PLACEHOLDER_OBJ_VERSION: Int

    private val DEVICE_TYPE_ACC: String

    companion object {

        private var MULTI_CARD_USER_MODE_ENABLED = true

        /**
         Biometric push mode, read from the `z9.zkomni.vlBioPushMode` system
         property: BIOPHOTO_ONLY | BIODATA_ONLY | NEGOTIATED.
         */
        private var VL_BIO_PUSH_MODE: VlBioPushMode =
            vlBioPushModeFromProperty(System.getProperty("z9.zkomni.vlBioPushMode"))
    }

    enum class VlBioPushMode {
        /** Always push photo (BIOPHOTO) records. */
        BIOPHOTO_ONLY,

        /** Always push biodata (BIODATA) records. */
        BIODATA_ONLY,

        /** Decide per door from the device's reported multi-biometric capabilities. */
        NEGOTIATED,
    }

    private fun updateMultiBioCapabilities(
        session: Session,
        doorState: DoorState,
        dataSupport: String?,
        photoSupport: String?,
        version: String?
    ) {
        // Only true when capabilities were already known, so the first report from a door never
        // triggers re-deciding; it just records the values.
        val changed = doorState.multiBioCapabilitiesKnown == true &&
                (
                        dataSupport != doorState.multiBioDataSupport ||
                                photoSupport != doorState.multiBioPhotoSupport ||
                                version != doorState.multiBioVersion
                        )
        // The new values are stored whether or not they changed, and before the mode check, so
        // they stay current in every push mode.
        doorState.multiBioDataSupport = dataSupport
        doorState.multiBioPhotoSupport = photoSupport
        doorState.multiBioVersion = version
        doorState.multiBioCapabilitiesKnown = true

        // In NEGOTIATED mode the push decision depends on the capability
        // fields above. When they change, clear the biometrics recorded as not
        // sent so they are decided again against the new values.
        if (!changed || VL_BIO_PUSH_MODE != VlBioPushMode.NEGOTIATED) {
            return
        }

        val notSent = doorState.syncStateTracker.getSyncStateElements_MatchingRemoteTag(
            session, SyncObjType.BIO_SAMPLE_DATA, -1, "BIO_NOT_SENT"
        )
        logger.info(
            doorState.logPrefix +
                    "updateMultiBioCapabilities: capabilities changed; re-deciding " +
                    "${notSent.size} biometric(s) recorded as not sent"
        )
        // Deleting these elements only drops the local "not sent" record; nothing is sent to the
        // device. The biometrics then count as unsynced and are decided again against the new
        // capabilities.
        DbFacade.beginTransactionIfNotActive(session)
        for (element in notSent) {
            doorState.syncStateTracker.execute(
                session,
                SyncUpdateSpec.buildDelete(BioSampleData::class.java, element.objUnid)
            )
        }
    }

    /**
     A BioSampleData is coming off this door, but its device row holds another
     BioSampleData that stays. Forgets the local record and leaves the row on
     the device. Returns false when the row is not shared that way.
     */
    private fun settleBioDeleteSharingDeviceRow(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement
    ): Boolean {
        // Without a unid there is nothing to compare against, so it is treated as not shared and
        // the caller handles the delete normally.
        if (element.unid == null) {
            return false
        }

        val live = liveBioSharingDeviceRow(doorState, session, element) ?: return false

        logger.info(
            doorState.logPrefix +
                    "settleBioDeleteSharingDeviceRow: BioSampleData ${element.objUnid} is " +
                    "coming off this door, but its device row ${bioRemoteTagOf(element)} holds " +
                    "BioSampleData ${live.unid}, which stays; leaving the row on the device"
        )

        // Only the local sync record is dropped and no device command is issued, so the shared row
        // stays on the device for the remaining BioSampleData.
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(
            session,
            SyncUpdateSpec.buildDelete(BioSampleData::class.java, element.objUnid)
        )
        return true
    }

    private fun doHandlePostQueryData_TableData(
        ctx: Context,
        session: Session,
        doorState: DoorState,
        logPrefix: String,
        tableName: String?
    ) {
        val postBody = ctx.body()

        if (tableName != "user") {
            // Only the user table is queried by this driver; any other table
            // is acknowledged and ignored.
            logger.warn(
                logPrefix +
                        "doHandlePostQueryData_TableData: table $tableName was not queried by " +
                        "this driver; ignoring ${postBody.length} bytes"
            )
            ctx.status(200).result("OK")
            return
        }

        // Remove the users this driver pushed that the door no longer authorizes.
        val rows = PinRevocation.parseDeviceUserRows(postBody)
        val pushedPins = pushedPinsTracker(doorState, session)
        // A pin is removed when this driver pushed it and its authorization is lost, unless its
        // removal is deferred.
        val toDelete = PinRevocation.pinsToRemove(
            rows,
            { pin ->
                isPushedPinAuthorizationLost(pushedPins, session, this, pin)
            },
            { pin -> isPinRemovalDeferred(this, doorState, session, pin) }
        )

        logger.info(
            "$logPrefix" +
                    "doHandlePostQueryData_TableData: package ${ctx.queryParam("packidx")}/" +
                    "${ctx.queryParam("packcnt")} holds ${rows.size} device user(s); " +
                    "removing the ${toDelete.size} this driver pushed that the door no " +
                    "longer authorizes: ${toDelete}"
        )

        if (toDelete.isNotEmpty()) {
            val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
            for (pin in toDelete) {
                PinRevocation.deleteUser(
                    commandBuilder, pin, MULTI_CARD_USER_MODE_ENABLED, PinRevocation.untrackedBioDeletes(pin)
                )
            }

            // Every command built for these deletes is recorded in the door's untracked command
            // ids.
            for (cmd in commandBuilder.commands) {
                doorState.untrackedCommandIds().add(cmd.commandId)
            }
            // Appended to any commands still pending rather than replacing them; null counts as
            // empty.
            doorState.pendingReconcileCommands =
                (doorState.pendingReconcileCommands ?: "") + commandBuilder.build()
            // Carry the builder's next id back to the door so later commands do not reuse ids
            // already handed out.
            doorState.commandId = commandBuilder.commandId
        }

        ctx.status(200).result("user=${rows.size}")
    }

    @GuardedBy("unsupportedModeReported")
    private val unsupportedModeReported: MutableMap<String, String>

    /**
     Logs an Omni device requesting a protocol mode this driver does not
     implement, and raises an Evt at the door, once per serial number and
     requested mode. A changed mode is reported again.
     */
    private fun reportUnsupportedProtocolMode(
        session: Session,
        door: Door?,
        logPrefix: String,
        serialNumber: String,
        deviceType: String,
        pushVer: String?,
        context: String
    ) {
        // Check and record under one lock so concurrent requests from the same serial log and
        // raise the Evt once. The map holds the last mode seen per serial, so a different mode
        // overwrites it and is reported again.
        synchronized(unsupportedModeReported) {
            if (unsupportedModeReported[serialNumber] == deviceType) {
                return
            }
            unsupportedModeReported[serialNumber] = deviceType
        }

        logger.warn(
            logPrefix +
                    "$context: SN=$serialNumber asked for DeviceType=$deviceType pushver=$pushVer, " +
                    "but this driver only implements the access-control push protocol " +
                    "(DeviceType=$DEVICE_TYPE_ACC); refusing the session"
        )

        // The serial is already marked as reported at this point, even when there is no door to
        // raise the Evt at.
        if (door == null) {
            return
        }

        // A failed Evt save is only logged, so reporting never throws into the request handling.
        try {
            dbFacade.saveEvt(
                logPrefix, session,
                EvtBuilder(EvtCode.EXTERNAL).evtDevRef(EvtDevRef(door as Dev))
                    .data(
                        "Omni device requested unsupported protocol mode " +
                                "DeviceType=$deviceType${if (pushVer == null) "" else " pushver=$pushVer"}; " +
                                "this driver requires DeviceType=$DEVICE_TYPE_ACC. " +
                                "The device will not sync until it completes the access-control handshake."
                    )
            )
        } catch (e: Exception) {
            logger.warn("${logPrefix}reportUnsupportedProtocolMode: could not save the Evt: $e", e)
        }
    }

    private val MAX_REJECTED_ATTEMPTS: Int

    /**
     * Codes not listed here are shown as the bare number.
     */
    private fun zkOmniReturnCodeText(returnValue: Int) = when (returnValue) {
        -1004 -> "return=$returnValue (record rejected: malformed, or references a row the device does not have)"
        -629 -> "return=$returnValue (incorrect table name)"
        -30 -> "return=$returnValue (biometric data rejected)"
        else -> "return=$returnValue"
    }

    /**
     Raises an Evt at the door when a record has been rejected
     [MAX_REJECTED_ATTEMPTS] times and will not be re-sent until it changes or
     the door is resynced.
     */
    private fun raiseRejectionParkedEvt(
        session: Session,
        door: Door?,
        doorState: DoorState,
        logPrefix: String,
        spec: SyncUpdateSpec,
        returnValue: Int
    ) {
        // As above, a failed Evt save is logged and not rethrown.
        try {
            dbFacade.saveEvt(
                logPrefix, session,
                EvtBuilder(EvtCode.EXTERNAL).evtDevRef(EvtDevRef(door as Dev?))
                    .data(
                        "Omni device rejected ${spec.objType} ${spec.objUnid} with " +
                                "${zkOmniReturnCodeText(returnValue)} after $MAX_REJECTED_ATTEMPTS " +
                                "attempts; it will not be re-sent until it changes or the door is resynced"
                    )
            )
        } catch (e: Exception) {
            logger.warn(
                "${logPrefix}raiseRejectionParkedEvt: could not save the Evt: $e", e
            )
        }
    }

    /**
     Resolves the device timezone slot for a schedule that has not been pushed to
     this door yet, and claims it so the credential is denied rather than granted
     24/7 until the schedule syncs and the slot is corrected in place.
     */
    private fun resolveSlotForUnpushedSched(
        doorState: DoorState,
        sched: Sched,
        session: Session
    ): Int {
        val slots = doorState.timezoneSlotMap

        // Reuse a slot already recorded on the schedule's SyncState row.
        val existing = doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(
            session, SyncObjType.SCHED, sched.getUnid()
        )

        // A slot already recorded on the schedule's SyncState is registered in the map under that
        // same slot, so the in-memory map matches what was persisted.
        val parsed = slots.parseRemoteTag(existing?.remoteTag)
        if (parsed != null) {
            slots.assignSlot(parsed, sched.getUnid())
            return parsed
        }

        // When no slot is free, only this object is skipped, via SkipDomainObjectException; a null
        // message falls back to a fixed text.
        val slot = try {
            slots.assignNextSlot(sched.getUnid())
        } catch (e: MaxTimezoneSlotException) {
            logger.warn("${doorState.logPrefix}resolveSlotForUnpushedSched: ${e.message}")
            throw SkipDomainObjectException(e.message ?: "Max timezone slots exceeded")
        }

        logger.info(
            "${doorState.logPrefix}resolveSlotForUnpushedSched: sched ${sched.getUnid()} " +
                    "has no device timezone record yet; claiming slot $slot for it so the " +
                    "credential is denied rather than granted 24/7, and is corrected in " +
                    "place once the schedule syncs"
        )

        // Persist the assignment on the schedule's SyncState so later loads map
        // it to the same slot.
        doorState.syncStateTracker.execute(
            session,
            SyncUpdateSpec.buildUpdate(
                SyncObjType.SCHED,
                sched.getUnid(),
                null,
                SCHED_PLACEHOLDER_OBJ_VERSION,
                doorState.timezoneSlotMap.createRemoteTag(slot),
                null
            )
        )

        return slot
    }

}
