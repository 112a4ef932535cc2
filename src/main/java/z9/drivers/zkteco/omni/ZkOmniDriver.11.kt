package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.hibernate.Session
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.zkteco.omni.om.CommaSeparatedFormDataDeserializer
import z9.drivers.zkteco.omni.om.ZkOmniDoorDevModConfig
import z9.drivers.zkteco.omni.om.records.FirstCardDelete
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.ApbMethod
import z9.om.dev.DevModConfigType
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.util.Logging

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    /**
     * This sets the MulCardUserFunOn target for every door handled by this driver: "1" when true,
     * "0" when false.
     */
    private var MULTI_CARD_USER_MODE_ENABLED = true

    /**
     * Which biometric data structures the driver pushes.
     * Selected with the `z9.zkomni.vlBioPushMode` system property.
     */
    enum class VlBioPushMode { BIOPHOTO_ONLY, BIODATA_ONLY, NEGOTIATED }

    /**
     * This is read once when the driver is constructed; changing the system property later has no
     * effect on this instance.
     */
    private var VL_BIO_PUSH_MODE = vlBioPushModeFromProperty(System.getProperty("z9.zkomni.vlBioPushMode"))

    /**
     * Handle the body data responding to GET OPTIONS.
     */
    private fun doHandleGetOptionsResult(body: String, ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        val deserializer = CommaSeparatedFormDataDeserializer()
        val properties: Map<String, String>
        try {
            properties = deserializer.deserialize(body)
        } catch (e: Exception) {
            logger.warn(doorState.logPrefix + "doHandleGetOptionsResult: Unable to deserialize form data: " + e, e)
            // The error is rethrown after logging, so no pending command, clock sync or version
            // update happens for this reply.
            throw e
        }
        val firmwareVersion = properties["FirmVer"]

        // get the MachineTZ property and compare to the door's details
        // if MachineTZ needs to be updated, send SET OPTIONS with MachineTZFunOn=1 and the target MachineTZ
        val machineTz = properties["MachineTZ"]
        val machineTzFunOn = properties["MachineTZFunOn"]

        // get the DaylightSavingTimeOn property and compare to the door's details
        // - DaylightSavingTimeOn, value of 0 means disable daylight saving times, value of 1 means enable daylight saving times
        // if DaylightSavingTimeOn needs to be updated, send SET OPTIONS with the target DaylightSavingTimeOn
        val daylightSavingsTimesOn = properties["DaylightSavingTimeOn"]
        val daylightSavingsTimeMode = properties["DLSTMode"]

        // The user StartTime/EndTime are sent in the DateFmtFunOn=1 encoding; warn when
        // the device doesn't report it.
        val dateFormatFunctionOn = properties["DateFmtFunOn"]
        // A missing DateFmtFunOn also triggers this warning. Only a warning is logged; no option
        // is changed.
        if (dateFormatFunctionOn != "1") {
            logger.warn(logPrefix + "doHandleGetOptionsResult: device reports DateFmtFunOn=" +
                    dateFormatFunctionOn + " (firmware " + firmwareVersion + "); user StartTime/EndTime are sent in the " +
                    "DateFmtFunOn=1 encoding, which only firmware v2.3.0 or later supports")
        }

        // Refresh the door's time zone so the latest value is used.
        doorState.refreshTimeZone(door)

        // NEGOTIATED mode: record the device's reported multi-bio capabilities.
        if (VL_BIO_PUSH_MODE == VlBioPushMode.NEGOTIATED) {
            // The three values are passed as reported and may be null when the device omits them.
            updateMultiBioCapabilities(session, doorState,
                dataSupport = properties["MultiBioDataSupport"],
                photoSupport = properties["MultiBioPhotoSupport"],
                version = properties["MultiBioVersion"])
        }

        // The JVM default zone id is passed along with the door.
        val doorTimeZone = DbFacade.getTimeZone(door, DateTimeZone.getDefault().id)
        val dateTimeZone = DateTimeZone.forID(doorTimeZone)
        // This is the standard offset at the current instant, with no daylight saving added;
        // daylight saving is switched separately through DaylightSavingTimeOn. In summer in
        // America/New_York it is still -18000000 ms.
        val standardOffset = dateTimeZone.getStandardOffset(System.currentTimeMillis())
        val ignoreDaylightSavingsRaw = door.ignoreDaylightSavings
        // A null ignoreDaylightSavings counts as false, so the target DaylightSavingTimeOn is "1".
        val ignoreDaylightSavings = ignoreDaylightSavingsRaw ?: false

        logger.info(logPrefix + "doHandleGetOptionsResult: doorTimeZone=" + doorTimeZone +
                ", standardOffset=" + standardOffset +
                ", ignoreDaylightSavings=" + ignoreDaylightSavings +
                ", reported MachineTZ=" + machineTz + " MachineTZFunOn=" + machineTzFunOn +
                " DaylightSavingTimeOn=" + daylightSavingsTimesOn + " DLSTMode=" + daylightSavingsTimeMode)
        val targetMachineTz = Domain2ZkOmni.formatTimeZoneOffset(standardOffset)
        val targetDaylightSavingsTimesOn = if (ignoreDaylightSavings) "0" else "1"

        // SET OPTIONS parameters gather here as comma-joined key=value pairs. Each block adds a
        // comma only when something is already present, so there is never a leading or doubled
        // comma. Example: "MachineTZFunOn=1,MachineTZ=<offset>,Door1InTimeAPB=60".
        var setOptionsCommandParam = ""

        // MachineTZ update
        if (machineTz != targetMachineTz || machineTzFunOn != "1") {
            logger.info(logPrefix + "doHandleGetOptionsResult: MachineTZ needs to be updated " +
                    machineTz + "->" + targetMachineTz + " (MachineTZFunOn=" + machineTzFunOn + ")")
            if (setOptionsCommandParam.isNotEmpty()) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "MachineTZFunOn=1,MachineTZ=" + targetMachineTz
        } else {
            logger.info(logPrefix + "doHandleGetOptionsResult: MachineTZ is already correct: " + machineTz)
        }

        // DaylightSavingTimeOn update
        if (daylightSavingsTimesOn != targetDaylightSavingsTimesOn) {
            logger.info(logPrefix + "doHandleGetOptionsResult: DaylightSavingTimeOn needs to be updated " +
                    daylightSavingsTimesOn + "->" + targetDaylightSavingsTimesOn)
            if (setOptionsCommandParam.isNotEmpty()) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "DaylightSavingTimeOn=" + targetDaylightSavingsTimesOn
        } else {
            logger.info(logPrefix + "doHandleGetOptionsResult: DaylightSavingTimeOn is already correct: " + daylightSavingsTimesOn)
        }

        // Door1InTimeAPB - APB duration configuration
        val door1InTimeApb = properties["Door1InTimeAPB"]
        val doorConfig = door.doorConfig
        val apbConfig = doorConfig?.apbConfig
        // Door1InTimeAPB gets a non-zero value only for DOOR-method APB with apbTimed true. A null
        // duration then becomes 60; any other setup, including no doorConfig, gives 0.
        val targetApbDuration = if (apbConfig?.apbMethod == ApbMethod.DOOR && true == apbConfig.apbTimed)
            apbConfig.apbTimedDuration ?: 60 else 0
        val targetApbDurationStr = targetApbDuration.toString()
        if (door1InTimeApb != targetApbDurationStr) {
            logger.info(logPrefix + "doHandleGetOptionsResult: Door1InTimeAPB needs to be updated " +
                    door1InTimeApb + "->" + targetApbDurationStr)
            if (setOptionsCommandParam.isNotEmpty()) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "Door1InTimeAPB=" + targetApbDurationStr
        } else {
            logger.info(logPrefix + "doHandleGetOptionsResult: Door1InTimeAPB is already correct: " + door1InTimeApb)
        }

        // MulCardUserFunOn - Multi-card user feature
        // Switched on or off on the device according to MULTI_CARD_USER_MODE_ENABLED.
        val mulCardUserFunOn = properties["MulCardUserFunOn"]
        val targetMulCardUserFunOn = if (MULTI_CARD_USER_MODE_ENABLED) "1" else "0"
        if (mulCardUserFunOn != targetMulCardUserFunOn) {
            logger.info(logPrefix + "doHandleGetOptionsResult: MulCardUserFunOn needs to be updated " +
                    mulCardUserFunOn + "->" + targetMulCardUserFunOn)
            if (setOptionsCommandParam.isNotEmpty()) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "MulCardUserFunOn=$targetMulCardUserFunOn"
        } else {
            logger.info(logPrefix + "doHandleGetOptionsResult: MulCardUserFunOn is already correct: " + mulCardUserFunOn)
        }

        // Door1MultiCardOpenDoor - Multi-card door open feature
        // Enabled when the door has a MultiCredDoorAccessRestriction via DoorConfig.multiCredDoorAccessRestriction
        val door1MultiCardOpenDoor = properties["Door1MultiCardOpenDoor"]
        val multiCredRestriction = doorConfig?.multiCredDoorAccessRestriction
        val targetMultiCardValue = if (multiCredRestriction != null) "1" else "0"
        val multiCardEnabled = multiCredRestriction != null
        logger.info(logPrefix + "doHandleGetOptionsResult: multiCredRestriction=" +
                multiCredRestriction?.unid + ", multiCardEnabled=" + multiCardEnabled +
                ", reported Door1MultiCardOpenDoor=" + door1MultiCardOpenDoor)
        if (door1MultiCardOpenDoor != targetMultiCardValue) {
            logger.info(logPrefix + "doHandleGetOptionsResult: Door1MultiCardOpenDoor needs to be updated " +
                    door1MultiCardOpenDoor + "->" + targetMultiCardValue)
            if (setOptionsCommandParam.isNotEmpty()) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "Door1MultiCardOpenDoor=" + targetMultiCardValue
        } else {
            logger.info(logPrefix + "doHandleGetOptionsResult: Door1MultiCardOpenDoor is already correct: " + door1MultiCardOpenDoor)
        }

        // Build multi-card group mappings when multi-card is enabled, otherwise clear them
        if (multiCardEnabled && multiCredRestriction != null) {
            buildMultiCardMappings(doorState, multiCredRestriction, session, logPrefix)
        } else {
            // With multi-card off, the group mappings are cleared so stale groups are not used.
            doorState.credHolderTypeGroupMap.clear()
        }

        // Door1FirstCardOpenDoor - First-card unlock feature
        // Enabled when the default door mode has firstCredUnlock set.
        val door1FirstCardOpenDoor = properties["Door1FirstCardOpenDoor"]
        val defaultDoorMode = doorConfig?.defaultDoorMode
        // A null doorConfig, mode or flag counts as disabled.
        val firstCardEnabled = defaultDoorMode?.firstCredUnlock == true
        val targetFirstCardValue = if (firstCardEnabled) "1" else "0"
        logger.info(logPrefix + "doHandleGetOptionsResult: defaultDoorMode.firstCredUnlock=" +
                defaultDoorMode?.firstCredUnlock + ", firstCardEnabled=" + firstCardEnabled +
                ", reported Door1FirstCardOpenDoor=" + door1FirstCardOpenDoor)
        if (door1FirstCardOpenDoor != targetFirstCardValue) {
            logger.info(logPrefix + "doHandleGetOptionsResult: Door1FirstCardOpenDoor needs to be updated " +
                    door1FirstCardOpenDoor + "->" + targetFirstCardValue)
            if (setOptionsCommandParam.isNotEmpty()) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "Door1FirstCardOpenDoor=$targetFirstCardValue"
        } else {
            logger.info(logPrefix + "doHandleGetOptionsResult: Door1FirstCardOpenDoor is already correct: " + door1FirstCardOpenDoor)
        }

        // Build or clear first-card records based on firstCredUnlock setting.
        if (firstCardEnabled) {
            buildFirstCardRecords(doorState, door, session, logPrefix)
        } else {
            // Feature disabled — delete all existing first-card records
            val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
            commandBuilder.delete(FirstCardDelete.ALL)
            val commandsStr = commandBuilder.build()
            if (commandsStr.isNotEmpty()) {
                doorState.pendingFirstCardCommands = commandsStr
                doorState.commandId = commandBuilder.commandId
                logger.info(logPrefix + "doHandleGetOptionsResult: Built delete-all command for first-card (disabled)")
            }
        }

        // NewVFStyles - don't overwrite a known value with a blank one.
        val reportedNewVfStyles = properties["NewVFStyles"]
        // A blank or missing NewVFStyles keeps the earlier value.
        if (reportedNewVfStyles != null && reportedNewVfStyles.isNotBlank()) {
            doorState.newVfStyles = reportedNewVfStyles
        }

        // Door mode
        // Until the asserted policy state is ready, the door mode is left as it is and a
        // policy state push is requested.
        if (!isPolicyStateReady()) {
            // Until the policy state is ready, Door1VerifyType is not compared, the static state
            // is not reconciled and the confirmation is left as it is. The other options above are
            // still queued.
            logger.info(logPrefix + "doHandleGetOptionsResult: door mode left as it is until this task has the asserted policy state; Door1VerifyType=" +
                    properties["Door1VerifyType"])
            requestPolicyStatePush(door.unid, "GET OPTIONS before the policy state was ready")
        } else {
            val door1VerifyType = properties["Door1VerifyType"]
            // The style check reads the stored doorState.newVfStyles, so it sees the NewVFStyles
            // value from this same reply. That value was taken above, unless it was blank or
            // missing.
            val newVerifyStyle = DoorVerifyType.isNewStyle(doorState.newVfStyles, door1VerifyType)
            val effectiveDoorMode: DoorMode = effectiveDevStateMgr.effectiveDoorMode(door, DEFAULT_DOOR_MODE)
            // The bio-only technology from the door's ZK Omni DevModConfig, null otherwise.
            val bioOnlyTechnology = (door.devModConfig?.takeIf { it.type == DevModConfigType.DOOR_ZK_OMNI }
                ?.let { ObjectModel.proxySafeCast(it, ZkOmniDoorDevModConfig::class.java) })?.bioOnlyTechnology
            val targetVerifyType = DoorVerifyType.toVerifyType(effectiveDoorMode, newVerifyStyle, doorState.newVfStyles, bioOnlyTechnology)
            logger.info(logPrefix + "doHandleGetOptionsResult: effectiveDoorMode=" + Logging.doorModeToString(effectiveDoorMode) +
                ", bioOnlyTechnology=" + bioOnlyTechnology +
                ", NewVFStyles=" + doorState.newVfStyles +
                ", newVerifyStyle=" + newVerifyStyle +
                ", reported Door1VerifyType=" + door1VerifyType +
                ", target Door1VerifyType=" + targetVerifyType)

            // Is the effective door mode statically pinned by CONTROL DEVICE? Then
            // Door1VerifyType is not applied at all; otherwise the verification is
            // reconciled via SET OPTIONS Door1VerifyType.
            val staticTarget = DoorStaticState.of(effectiveDoorMode)
            // Whether this door mode is carried out on the device; false for a mode that
            // can't be expressed (Door1VerifyType skipped).
            var doorModeEnforced: Boolean
            // Whether the SET OPTIONS written this tick carries the mode's Door1VerifyType target.
            var setOptionsAppliesDoorMode = false

            // In a static mode the door mode is still counted as enforced, even though
            // Door1VerifyType is not compared.
            if (staticTarget != DoorStaticState.NONE) {
                // Fully static mode - Door1VerifyType is not applied.
                logger.info(logPrefix + "doHandleGetOptionsResult: door mode " + Logging.doorModeToString(effectiveDoorMode) +
                    " is enforced as " + staticTarget + " by CONTROL DEVICE; leaving Door1VerifyType=" + door1VerifyType)
                doorModeEnforced = true
            } else {
                doorModeEnforced = true
                if (targetVerifyType == null) {
                    // A mode that can't be expressed: leave Door1VerifyType untouched.
                    logger.warn(logPrefix + "doHandleGetOptionsResult: door mode " + Logging.doorModeToString(effectiveDoorMode) +
                        " cannot be expressed as a device verification mode (newVerifyStyle=" + newVerifyStyle + "); leaving Door1VerifyType=" + door1VerifyType)
                    doorModeEnforced = false
                } else if (!DoorVerifyType.matches(door1VerifyType, targetVerifyType, newVerifyStyle)) {
                    // Compare the reported value with the target in the verify style's encoding.
                    logger.info(logPrefix + "doHandleGetOptionsResult: Door1VerifyType needs to be updated " + door1VerifyType + "->" + targetVerifyType)
                    if (setOptionsCommandParam.isNotEmpty()) {
                        setOptionsCommandParam += ","
                    }
                    setOptionsCommandParam += "Door1VerifyType=$targetVerifyType"
                    setOptionsAppliesDoorMode = true
                } else {
                    logger.info(logPrefix + "doHandleGetOptionsResult: Door1VerifyType is already correct: " + door1VerifyType)
                }
            }

            // Reconcile the static state with its target.
            val appliedStaticState = doorState.staticState.applied
            // The applied state is read before reconcile(), so the log shows the state as it was
            // before this tick. The returned CONTROL DEVICE commands also decide whether a
            // confirmation waits on them.
            val staticStateCommands = doorState.staticState.reconcile(staticTarget)
            logger.info(logPrefix + "doHandleGetOptionsResult: static state target=" + staticTarget +
                " applied=" + appliedStaticState + " -> CONTROL DEVICE " + staticStateCommands)

            // Report the applied door mode once the device has acknowledged it, only for a
            // mode this tick enforces.
            if (doorModeEnforced) {
                // expect() is told whether this tick sends the mode by SET OPTIONS or by CONTROL
                // DEVICE. It returns null while the device has not yet acknowledged the mode, and
                // then nothing is reported.
                val confirmedDoorMode = doorState.doorModeConfirmation.expect(
                    effectiveDoorMode, setOptionsAppliesDoorMode, staticStateCommands.isNotEmpty())
                if (confirmedDoorMode != null) {
                    reportDoorMode(session, door, logPrefix, confirmedDoorMode)
                } else {
                    logger.info(logPrefix + "doHandleGetOptionsResult: door mode " + Logging.doorModeToString(effectiveDoorMode) +
                        " is reported once the device acknowledges it (SET OPTIONS: " + setOptionsAppliesDoorMode +
                        ", CONTROL DEVICE: " + staticStateCommands.isNotEmpty() + ")")
                }
            } else {
                // A mode that can't be expressed: any pending confirmation cannot complete, so stop it.
                doorState.doorModeConfirmation.clear()
            }
        }

        // store the SET OPTIONS command - if command necessary
        if (setOptionsCommandParam.isNotEmpty()) {
            logger.info(logPrefix + "doHandleGetOptionsResult: setting pendingSetOptionsCommand using: " + setOptionsCommandParam)

            val command = SetOptionsCommand(0, setOptionsCommandParam)
            doorState.pendingSetOptionsCommand = command
        } else {
            // When every option already matches, any earlier pending SET OPTIONS is dropped.
            doorState.pendingSetOptionsCommand = null
        }

        // A clock sync is requested on every reply that parsed, whether or not any option changed.
        doorState.pendingClockSync = true

        // record the firmware version as the door's software version
        if (firmwareVersion != null) {
            // This runs only when FirmVer was reported; otherwise the stored software version is
            // left unchanged.
            dbFacade.changeDevAspectState(doorState.logPrefix, session, doorState.doorRef.unid.toInt(), DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion))
        }
    }

}
