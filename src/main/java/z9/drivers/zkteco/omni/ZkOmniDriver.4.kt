package z9.drivers.zkteco.omni

import io.javalin.http.Context
import java.util.WeakHashMap
import net.jcip.annotations.GuardedBy
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.ClientConfiguration
import z9.drivers.zkteco.omni.om.DeviceCmd
import z9.drivers.zkteco.omni.om.InitializeResponse
import z9.drivers.zkteco.omni.om.PropertiesSerializer
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.sync.SyncObjType
import z9.platform.zkteco.omni.ZkOmniSoftwareUpdateFilenameParser
import z9.presentation.SoftwareVersion
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

  private val propertiesSerializer = PropertiesSerializer()

  /**
   * Cache for keeping track of unknown serial numbers, so that we can avoid spamming the logs with unknown serial number
   * errors. Each time we see a new unknown serial number, we log an info message. If we see it again, we will log a
   * trace message instead.
   *
   * Only the first report of a serial number adds a new event record to the database.
   */
  @GuardedBy("unknownSerialNumbers")
  private val unknownSerialNumbers: WeakHashMap<String, Int> = WeakHashMap()

  /**
   * Number of new unknown serial numbers reported (across the entire system).
   */
  private var unknownSerialNumbersReported: Int = 0

  /**
   * Maximum number of unknown serial numbers to report (across the entire system).
   */
  private val MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL: Int

  /**
   * The bio-data push modes.
   */
  enum class VlBioPushMode {
    BIOPHOTO_ONLY,
    BIODATA_ONLY,
    /**
     * Only this mode turns on the hybrid-bio fields in the initialization and push responses.
     */
    NEGOTIATED,
  }

  /**
   * Deal with an unknown serial number. If it's the first time we've seen the serial number, report an
   * Evt.UNKNOWN_DOOR_REJECTED. If it's not the first time we've seen the serial number, reduce the event logging.
   *
   * @param serialNumber The unknown serial number
   * @param session The Hibernate session
   * @param logPrefix The log prefix
   */
  private fun handleUnknownDoor(serialNumber: String, session: Session, logPrefix: String) {
    var alreadyReported = false
    var tooManyReported = false

    if (logger.isTraceEnabled) {
      logger.trace(logPrefix + "handleUnknownDoor: serialNumber=" + serialNumber)
    }

    synchronized(unknownSerialNumbers) {
      val count = unknownSerialNumbers.getOrDefault(serialNumber, 0)
      if (count > 0) {
        alreadyReported = true
        if (logger.isTraceEnabled) {
          logger.trace(logPrefix + "handleUnknownDoor: Already reported unknown serial number " + serialNumber)
        }
      }

      // The cap allows one report past the limit. With a limit of 3, reports are made while the
      // counter is 0, 1, 2 and 3, so four events are saved and the warning is logged with the
      // fourth. After that, new serial numbers are not added to the map either. The counter never
      // goes down.
      if (unknownSerialNumbersReported > MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL) {
        tooManyReported = true
        if (logger.isTraceEnabled) {
          logger.trace(logPrefix + "handleUnknownDoor: Too many unknown serial numbers reported.")
        }
      } else if (!alreadyReported) {
        if (unknownSerialNumbersReported == MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL) {
          logger.warn("handleUnknownDoor: Too many unknown serial numbers reported. Suppressing further reports.")
        }
        unknownSerialNumbersReported += 1
        // This guard keeps count + 1 from overflowing Int.
        if (count < Integer.MAX_VALUE) {
          unknownSerialNumbers.put(serialNumber, count + 1)
        }
      }
    }

    // The event is saved after the lock is released, so other requests waiting on
    // unknownSerialNumbers are not held up by the database write.
    if (alreadyReported || tooManyReported) {
      if (logger.isTraceEnabled) {
        logger.trace(logPrefix + "handleUnknownDoor: Door not found with externalId=" + serialNumber)
      }
    } else {
      logger.info(logPrefix + "handleUnknownDoor: Door not found with externalId=" + serialNumber)
      val evtDevRef = EvtDevRef()
      evtDevRef.externalId = serialNumber
      evtDevRef.devMod = DevMod.DOOR_ZK_OMNI
      evtDevRef.devPlatform = DevPlatform.ZK_OMNI
      evtDevRef.devType = DevType.DOOR
      dbFacade.saveEvt(
        logPrefix,
        session,
        EvtBuilder(EvtCode.UNKNOWN_DOOR_REJECTED)
          .evtDevRef(evtDevRef)
          .data(serialNumber)
      )
    }
  }

  private fun handleDeviceCmd(ctx: Context) {
    val serialNumber = ctx.queryParam("SN")
    if (serialNumber.isNullOrBlank()) {
      ctx.status(400).result("registry=error\nError=Missing required parameters")
      return
    }

    val operation = "handleDeviceCmd"
    // The claim is taken before the session is opened. The finally block releases the claim and
    // closes the session on every path, including the early returns.
    val claimedDoorRef = claimDoorForRequest(serialNumber, operation)
    val session = openSessionOrRelease(claimedDoorRef, operation)
    try {
      var logPrefix = ""
      val door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
      if (door != null) {
        logPrefix = DriverBase.logPrefix(door)
      }
      val doorRef = if (door != null) EvtDevRef(door) else null

      // This runs before the null check, so it also sees requests for unknown doors.
      verifyClaimedDoor(door, claimedDoorRef, serialNumber, operation)

      if (door == null) {
        logger.info(logPrefix + "handleDeviceCmd: Door not found with externalId=" + serialNumber)
        handleUnknownDoor(serialNumber, session, logPrefix)
        ctx.status(400).result("registry=error\nError=Device not found")
        // This commits so that the UNKNOWN_DOOR_REJECTED event saved by handleUnknownDoor is
        // persisted even though the request fails.
        DbFacade.flushAndCommitIfTransactionActive(session)
        return
      }

      val doorState = findOrAddDoorState(door, session)
      if (doorState == null) {
        logger.warn("${logPrefix}handleDeviceCmd: DoorState not found for $doorRef with externalId=$serialNumber")
        ctx.status(503).result("registry=error\nError=Device not available")
        DbFacade.flushAndCommitIfTransactionActive(session)
        return
      }
      val doorLogPrefix = doorState.logPrefix

      doHandleDeviceCmd(ctx, session, door, doorState, doorLogPrefix)

      // Door state is written back before the commit on the success path only. The error returns
      // above commit without updating it.
      doorStatesBackingStore.update(doorState)
      DbFacade.flushAndCommitIfTransactionActive(session)
    } finally {
      if (claimedDoorRef != null) {
        doorClaims.release(claimedDoorRef, operation)
      }
      dbFacade.closeSession(session)
    }
  }

  private fun handlePostQueryData(ctx: Context) {
    val serialNumber = ctx.queryParam("SN")
    if (serialNumber.isNullOrBlank()) {
      ctx.status(400).result("registry=error\nError=Missing required parameters")
      return
    }

    val operation = "handlePostQueryData"
    // This follows the same claim, session and commit sequence as handleDeviceCmd.
    val claimedDoorRef = claimDoorForRequest(serialNumber, operation)
    val session = openSessionOrRelease(claimedDoorRef, operation)
    try {
      var logPrefix = ""
      val door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
      val doorRef = if (door != null) EvtDevRef(door) else null

      verifyClaimedDoor(door, claimedDoorRef, serialNumber, operation)

      if (door == null) {
        logger.info(logPrefix + "handlePostQueryData: Door not found with externalId=" + serialNumber)
        handleUnknownDoor(serialNumber, session, logPrefix)
        ctx.status(400).result("registry=error\nError=Device not found")
        DbFacade.flushAndCommitIfTransactionActive(session)
        return
      }

      val doorState = findOrAddDoorState(door, session)
      if (doorState == null) {
        logger.warn("${logPrefix}handlePostQueryData: DoorState not found for $doorRef with externalId=$serialNumber")
        ctx.status(503).result("registry=error\nError=Device not available")
        DbFacade.flushAndCommitIfTransactionActive(session)
        return
      }
      val doorLogPrefix = doorState.logPrefix

      doHandlePostQueryData(ctx, session, door, doorState, doorLogPrefix)

      doorStatesBackingStore.update(doorState)
      DbFacade.flushAndCommitIfTransactionActive(session)
    } finally {
      if (claimedDoorRef != null) {
        doorClaims.release(claimedDoorRef, operation)
      }
      dbFacade.closeSession(session)
    }
  }

  private fun doHandlePostRegistry(
    ctx: Context,
    session: Session,
    door: Door,
    doorState: DoorState,
    logPrefix: String,
    deviceName: String,
    firmwareVersion: String
  ) {
    warnIfDeviceModelMismatchesDevMod(session, door, doorState, logPrefix, deviceName)

    doorState.firmwareVersion = firmwareVersion

    val doorLogPrefix = doorState.logPrefix
    dbFacade.changeDevAspectState(
      doorLogPrefix,
      session,
      doorState.doorRef.unid,
      DataDelta(
        DevAspect.SOFTWARE_VERSION,
        firmwareVersion
      )
    )

    // The registry code is generated only once per door state. Later registrations reuse it, so
    // the device keeps receiving the same RegistryCode.
    if (doorState.registryCode == null) {
      doorState.registryCode = generateRegistryCode(door)
    }
    val registryCode = doorState.registryCode!!

    // If we don't already have a SyncState mapping for this device, schedule reconciliation
    if (doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(session, SyncObjType.DEV, door.unid) == null) {
      doorState.userReconcilePending = true
    }

    doorState.syncStateTracker.execute(
      session,
      SyncUpdateSpec.buildUpdate(
        SyncObjType.DEV,
        door.unid,
        null,
        0,
        "registered",
        null
      )
    )

    // Re-registration discards cached static state and door mode confirmations. This is done
    // before the new GetOptions command is queued, so that command's results are not cleared.
    doorState.staticState.reset()
    doorState.doorModeConfirmation.clear()

    // Always queue an initial GetOptions command
    doorState.pendingGetOptionsCommand = initialGetOptionsCommand()

    val responseBody = "RegistryCode=$registryCode"
    logger.info(logPrefix + "doHandlePostRegistry: responding wtih " + responseBody)
    ctx.status(200).result(responseBody).contentType("text/plain")
  }

  /**
   * Emit a single event when the device acknowledges one of
   * our queued UPGRADE commands. Success -> SOFTWARE_UPDATE; any non-zero
   * Return -> EXTERNAL (operator-visible failure).
   */
  private fun handleUpgradeResult(session: Session, door: Door, doorState: DoorState, logPrefix: String, parsed: DeviceCmd) {
    val issued = doorState.lastIssuedUpgradeCommand
    val versionNumber = doorState.lastIssuedUpgradeVersionNumber
    // A mismatch is only logged. An event is still saved for whatever Return the device sent,
    // using the version stored for the last issued command, if any.
    if (issued == null || issued.commandId != parsed.commandId) {
      logger.warn(
        "${logPrefix}handleUpgradeResult: device reported UPGRADE result for " +
        "commandId=${parsed.commandId} but lastIssuedUpgradeCommand=${issued?.commandId}; " +
        "emitting bare-bones event"
      )
    }

    if (parsed.returnValue == 0) {
      val data = versionNumber ?: "unknown-version"
      logger.info(
        "${logPrefix}handleUpgradeResult: UPGRADE succeeded on ${DoorRef(door)} " +
        "(commandId=${parsed.commandId}, version=$data)"
      )
      dbFacade.saveEvt(
        logPrefix,
        session,
        EvtBuilder(EvtCode.SOFTWARE_UPDATE)
          .dev(door)
          .data(data)
      )
    } else {
      logger.warn(
        "${logPrefix}handleUpgradeResult: UPGRADE failed on ${DoorRef(door)} " +
        "with Return=${parsed.returnValue} (commandId=${parsed.commandId}); " +
        "operator may need to retry"
      )
      dbFacade.saveEvt(
        logPrefix,
        session,
        EvtBuilder(EvtCode.EXTERNAL)
          .dev(door)
          .data(
            "Omni firmware upgrade failed: device returned ${parsed.returnValue} " +
            "for version ${versionNumber ?: "unknown"}"
          )
      )
    }

    // Both fields are cleared whether the result succeeded, failed or had a mismatched commandId.
    // A repeated acknowledgement for the same command therefore takes the mismatch path and logs
    // versionNumber as unknown.
    doorState.lastIssuedUpgradeCommand = null
    doorState.lastIssuedUpgradeVersionNumber = null
  }

  /**
   * Compare the device's ZK-reported ~DeviceName against the expected device
   * family for the door's current DevMod, emitting a single EXTERNAL event
   * the first time a mismatch is detected. Re-running across registrations
   * of the same hardware does not spam the evt log; a new event needs a
   * different device name.
   */
  private fun warnIfDeviceModelMismatchesDevMod(
    session: Session,
    door: Door,
    doorState: DoorState,
    logPrefix: String,
    deviceName: String
  ) {
    // A DevMod with no expected device name is never checked, so it never produces a mismatch
    // event.
    val expected = ZkOmniSoftwareUpdateFilenameParser.expectedDeviceNameForDevMod(door.devMod) ?: return
    if (ZkOmniSoftwareUpdateFilenameParser.deviceNameMatchesDevMod(deviceName, door.devMod)) return
    // Only the last warned name is remembered. A device whose name alternates A, B, A warns three
    // times. A matching name returns early and leaves the remembered name in place.
    if (doorState.lastWarnedDeviceModelMismatch == deviceName) return

    logger.warn(
      "${logPrefix}warnIfDeviceModelMismatchesDevMod: device reports ~DeviceName='$deviceName' " +
      "but the door's DevMod is ${door.devMod} (expected '$expected'). Firmware updates " +
      "and model-specific behavior may be incorrect until the operator pins the door to " +
      "the correct child DevMod."
    )
    dbFacade.saveEvt(
      logPrefix,
      session,
      EvtBuilder(EvtCode.EXTERNAL)
        .evtDevRef(EvtDevRef(door))
        .data(
          "Omni model mismatch: device reports '$deviceName', door is configured as ${door.devMod}"
        )
    )
    doorState.lastWarnedDeviceModelMismatch = deviceName
  }

  private fun doHandleInitializationRequest(
    ctx: Context,
    session: Session,
    door: Door?,
    doorState: DoorState?,
    logPrefix: String,
    serialNumber: String
  ) {
    logger.info(logPrefix + "doHandleInitializationRequest")

    // A device counts as registered only if a DEV sync mapping exists for it. An unknown door or a
    // missing door state always gets the plain "OK" answer, with no registry code or session id.
    val isRegistered = doorState != null && door != null && doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(session,
      SyncObjType.DEV, door.unid) != null
    logger.info("${logPrefix}doHandleInitializationRequest: isRegistered=$isRegistered")

    if (isRegistered) {
      if (doorState!!.registryCode == null) {
        doorState.registryCode = generateRegistryCode(door!!)
      }
      val registryCode = doorState.registryCode!!
      // A new session id is generated on every initialization request, replacing the one stored in
      // the door state.
      doorState.sessionId = generateSessionId(doorState)
      val sessionId = doorState.sessionId!!

      // The four hybrid-bio fields are set only in NEGOTIATED mode and are null in the other two
      // modes.
      val hybridBio = VL_BIO_PUSH_MODE == VlBioPushMode.NEGOTIATED

      val response = InitializeResponse(
        "ok",
        registryCode,
        SoftwareVersion.VERSION,
        serverName,
        "3.1.2",
        30,
        30,
        "00:00;03:00;06:00;09:00;12:00;15:00;18:00;21:00",
        2,
        "User Transaction",
        1,
        sessionId,
        10,
        if (hybridBio) 1 else null,
        if (hybridBio) 1 else null,
        if (hybridBio) HybridBio.SERVER_SUPPORT else null,
        if (hybridBio) HybridBio.SERVER_SUPPORT else null,
      )
      reportOnline(doorState, session)

      doorState.pendingGetOptionsCommand = initialGetOptionsCommand()

      val result = propertiesSerializer.serialize(response)
      logger.info("${logPrefix}doHandleInitializationRequest: $result")
      ctx.status(200).result(result)
    } else {
      val result = "OK"
      logger.info("${logPrefix}doHandleInitializationRequest: $result")
      ctx.status(200).result(result)
    }
  }

  private fun doHandlePush(
    ctx: Context,
    session: Session,
    door: Door,
    doorState: DoorState,
    logPrefix: String
  ) {
    logger.info(logPrefix + "doHandlePush")

    // A push also replaces the stored session id, just as initialization does.
    doorState.sessionId = generateSessionId(doorState)
    val sessionId = doorState.sessionId!!

    val hybridBio = VL_BIO_PUSH_MODE == VlBioPushMode.NEGOTIATED

    val response = ClientConfiguration(
      SoftwareVersion.VERSION,
      serverName,
      30,
      30,
      "00:00;03:00;06:00;09:00;12:00;15:00;18:00;21:00",
      2,
      "User Transaction",
      1,
      sessionId,
      10,
      if (hybridBio) 1 else null,
      if (hybridBio) 1 else null,
      if (hybridBio) HybridBio.SERVER_SUPPORT else null,
      if (hybridBio) HybridBio.SERVER_SUPPORT else null,
    )
    reportOnline(doorState, session)
    val result = propertiesSerializer.serialize(response)
    logger.info("${logPrefix}doHandlePush: $result")
    ctx.status(200).result(result)
  }

  private fun doHandleGetTableRequest(
    ctx: Context,
    session: Session,
    door: Door,
    doorState: DoorState,
    logPrefix: String,
    table: String,
    dataTableName: String // i.e., data items refer to this table
  ) {
    logger.info(logPrefix + "doHandleGetTableRequest: table=" + table + " dataTableName=" + dataTableName)

    when (table) {
      "tabledata" -> {
        doHandleGetTableRequest_TableData(ctx, session, door, doorState, logPrefix, dataTableName)
      }
      else -> {
        // An unsupported table still gets status 200, with no body set here.
        logger.warn("${logPrefix}doHandleGetTableRequest: Unknown/unsupported table=$table, ignoring and responding with 200")
        ctx.status(200)
      }
    }
  }

  companion object {

    /**
     * Read once when the class is initialised. Changing the system property later has no effect on
     * running drivers.
     */
    private var VL_BIO_PUSH_MODE: VlBioPushMode = vlBioPushModeFromProperty(
      System.getProperty("z9.zkomni.vlBioPushMode")
    )

    /**
     * Input is trimmed and matched case-insensitively, so " hybrid " gives NEGOTIATED. A null or
     * blank value falls back to BIOPHOTO_ONLY silently. An unrecognised value falls back to it
     * with a warning.
     */
    internal fun vlBioPushModeFromProperty(propertyValue: String?): VlBioPushMode {
      val value = propertyValue?.trim()
      if (!value.isNullOrBlank()) {
        return when (value.uppercase()) {
          "BIOPHOTO", "BIOPHOTO_ONLY", "PHOTO_ONLY" -> VlBioPushMode.BIOPHOTO_ONLY
          "BIODATA", "BIODATA_ONLY" -> VlBioPushMode.BIODATA_ONLY
          "NEGOTIATED", "HYBRID", "AUTO" -> VlBioPushMode.NEGOTIATED
          else -> {
            logger.warn(
              "VlBioPushMode: Invalid -Dz9.zkomni.vlBioPushMode=$value; expected BIOPHOTO_ONLY, " +
              "BIODATA_ONLY, or NEGOTIATED. Falling back to BIOPHOTO_ONLY."
            )
            VlBioPushMode.BIOPHOTO_ONLY
          }
        }
      }
      return VlBioPushMode.BIOPHOTO_ONLY
    }
  }

}
