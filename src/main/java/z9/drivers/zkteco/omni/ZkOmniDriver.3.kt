package z9.drivers.zkteco.omni

import io.javalin.http.Context
import jakarta.servlet.ServletOutputStream
import java.io.File
import java.io.FileInputStream
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.zkteco.omni.om.CommaSeparatedFormDataDeserializer
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Door
import z9.om.evt.EvtDevRef
import z9.om.softwareupdate.SoftwareUpdate
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    // Registry form parameter names
    companion object {
        /**
         * These keys must match the device's registry form field names exactly, including the
         * leading "~".
         */
        const val REGPARAM_DEVICE_NAME = "~DeviceName"
        const val REGPARAM_FIRMWARE_VERSION = "FirmVer"
        const val REGPARAM_NEW_VF_STYLES = "NewVFStyles"
        const val REGPARAM_MULTI_BIO_DATA_SUPPORT = "MultiBioDataSupport"
        const val REGPARAM_MULTI_BIO_PHOTO_SUPPORT = "MultiBioPhotoSupport"
        const val REGPARAM_MULTI_BIO_VERSION = "MultiBioVersion"
    }

    private fun handlePostRegistry(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")

        // Deserialize form data using custom deserializer
        val deserializer = CommaSeparatedFormDataDeserializer()
        // No claim or session exists yet, so a bad body can return at once with nothing to
        // release.
        val cmd = try {
            deserializer.deserialize(ctx.body())
        } catch (e: Exception) {
            logger.warn("handlePostRegistry: serialNumber=$serialNumber: Unable to deserialize form data: $e", e)
            // Error bodies use key=value lines split by "\n", as in the registry reply format.
            ctx.status(400).result("registry=error\nError=Unable to deserialize form data")
            return
        }

        // Keys the device did not send come back null and are rejected by the blank checks below.
        val deviceName = cmd[REGPARAM_DEVICE_NAME] as String?
        val firmwareVersion = cmd[REGPARAM_FIRMWARE_VERSION] as String?

        if (serialNumber.isNullOrBlank() || deviceName.isNullOrBlank()) {
            if (serialNumber.isNullOrBlank()) logger.warn("handlePostRegistry: Missing SN parameter")
            if (deviceName.isNullOrBlank()) logger.warn("handlePostRegistry: Missing DeviceName parameter")
            logger.warn("handlePostRegistry: Missing one or more required parameters")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        val operation = "handlePostRegistry"
        // The claim is taken before the session opens and is released in the finally block, so
        // every return below this point gives it back.
        val claimedDoorRef = claimDoorForRequest(serialNumber, operation)
        val session = openSessionOrRelease(claimedDoorRef, operation)
        try {
            // Stays empty when no door matches, so early log lines carry no door prefix.
            var logPrefix: String = ""
            val door: Door? = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door != null) logPrefix = DriverBase.logPrefix(door)

            val doorRef = if (door != null) EvtDevRef(door) else null

            // Runs before the null check, so it also sees the case where no door matches the
            // serial number.
            verifyClaimedDoor(door, claimedDoorRef, serialNumber, operation)

            if (door == null) {
                logger.info("${logPrefix}handlePostRegistry: Door not found with externalId=$serialNumber")
                handleUnknownDoor(serialNumber, session, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                // Commits on the not-found path too, so whatever handleUnknownDoor wrote through
                // this session is kept.
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            // Find or create DoorState
            val doorState = findOrAddDoorState(door, session)

            if (doorState == null) {
                logger.warn("${logPrefix}handlePostRegistry: DoorState not found for $doorRef with externalId=$serialNumber")
                // 503 rather than 400: the door exists, but it has no DoorState to work with.
                ctx.status(503).result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val logPrefixWithDoorState = doorState.logPrefix
            logger.info("${logPrefixWithDoorState}handlePostRegistry: ${DoorRef(door)}: ${ctx.body()}")

            // Update registered firmware signals from registry handshake.
            // NewVFStyles is only updated when the device sends it.
            val newVfStyles = cmd[REGPARAM_NEW_VF_STYLES] as String?
            if (!newVfStyles.isNullOrBlank()) doorState.newVfStyles = newVfStyles
            // MultiBio* capabilities are passed on even when absent.
            updateMultiBioCapabilities(session,
                doorState,
                cmd[REGPARAM_MULTI_BIO_DATA_SUPPORT] as String?,
                cmd[REGPARAM_MULTI_BIO_PHOTO_SUPPORT] as String?,
                cmd[REGPARAM_MULTI_BIO_VERSION] as String?
            )
            // Logs the values after the update, so absent MultiBio* keys show up here as whatever
            // updateMultiBioCapabilities stored.
            logger.info("${logPrefixWithDoorState}handlePostRegistry: firmwareVersion=$firmwareVersion MultiBioDataSupport=${doorState.multiBioDataSupport} MultiBioPhotoSupport=${doorState.multiBioPhotoSupport} MultiBioVersion=${doorState.multiBioVersion}")

            // Delegate to the registry handler
            doHandlePostRegistry(ctx, session, door, doorState, logPrefixWithDoorState, deviceName, firmwareVersion)

            // Update door state cache
            doorStatesBackingStore.update(doorState)

            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            // The claim is released before the session is closed, on both success and error paths.
            if (claimedDoorRef != null) doorClaims.release(claimedDoorRef, operation)
            dbFacade.closeSession(session)
        }
    }

    private fun handleGetFile(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        val urlParam = ctx.queryParam("url")

        if (serialNumber.isNullOrBlank() || urlParam.isNullOrBlank()) {
            logger.warn("handleGetFile: missing SN or url query param: SN=$serialNumber url=$urlParam")
            ctx.status(400).result("Missing required parameters")
            return
        }

        // Only software update downloads are served by this handler; any other url value gets 400.
        if (!urlParam.startsWith("softwareUpdate-")) {
            logger.warn("handleGetFile: unexpected url shape (does not start with softwareUpdate-): $urlParam")
            ctx.status(400).result("Unrecognized url")
            return
        }
        // Strip the fixed "softwareUpdate-" prefix to get the unid portion.
        val unidStr = urlParam.substring("softwareUpdate-".length)
        // "softwareUpdate-42" gives 42; "softwareUpdate-" leaves "" and "softwareUpdate-abc"
        // leaves "abc", and both give null and a 400.
        val softwareUpdateUnid = unidStr.toIntOrNull()
        if (softwareUpdateUnid == null) {
            logger.warn("handleGetFile: could not parse SoftwareUpdate unid from url=$urlParam")
            ctx.status(400).result("Unrecognized url")
            return
        }

        // Validate: the requested SoftwareUpdate must match the UPGRADE last issued to this
        // door. We can't trust the SN alone.
        val session = dbFacade.openSession()
        try {
            val door: Door? = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door == null) {
                logger.warn("handleGetFile: door not found for SN=$serialNumber")
                ctx.status(404).result("Device not found")
                return
            }
            val logPrefix = DriverBase.logPrefix(door)

            // Looks up the state without creating one: a download never adds DoorState, takes no
            // door claim and writes nothing, so the session is only closed.
            val doorState = findDoorStateByUnid(door.unid!!)
            if (doorState == null) {
                logger.warn("${logPrefix}handleGetFile: DoorState not found for SN=$serialNumber")
                ctx.status(503).result("Device not available")
                return
            }

            val lastIssued = doorState.lastIssuedUpgradeCommand
            // The device names the file itself, so the SN alone is not enough. Only the
            // SoftwareUpdate in this door's last issued UPGRADE is served; any other unid, or no
            // issued UPGRADE, gets 404.
            if (lastIssued == null || lastIssued.softwareUpdateUnid != softwareUpdateUnid) {
                logger.warn("${logPrefix}handleGetFile: no recently-issued UPGRADE matches softwareUpdateUnid=$softwareUpdateUnid (lastIssued=${lastIssued?.softwareUpdateUnid}). Refusing to serve firmware to avoid cross-door leakage.")
                ctx.status(404).result("No matching pending upgrade")
                return
            }

            val softwareUpdate = session.get(SoftwareUpdate::class.java, softwareUpdateUnid)
            if (softwareUpdate == null) {
                logger.warn("${logPrefix}handleGetFile: SoftwareUpdate $softwareUpdateUnid not found in DB")
                ctx.status(404).result("SoftwareUpdate not found")
                return
            }

            // Build the on-disk file path: <root>/<path>/<filename>.
            val softwareUpdateConfig = daemonGlobals!!.daemonConfig.softwareUpdateConfig
            // With no configured path, a relative "swupdates" folder is used. Root "swupdates",
            // path "fw" and filename "a.bin" give swupdates/fw/a.bin.
            val folderRoot = softwareUpdateConfig?.softwareUpdatePath ?: "swupdates"
            // A blank stored path falls back to the per-update default folder.
            val pathPart = if (softwareUpdate.path.isNullOrBlank()) SoftwareUpdate.getDefaultPath(softwareUpdate) else softwareUpdate.path
            val file = File(File(folderRoot, pathPart), softwareUpdate.filename)

            if (!file.isFile) {
                logger.warn("${logPrefix}handleGetFile: file not on disk: ${file.absolutePath}")
                ctx.status(404).result("File not on disk")
                return
            }

            logger.info("${logPrefix}handleGetFile: streaming ${file.length()} bytes from ${file.absolutePath} to SN=$serialNumber")
            ctx.contentType("application/octet-stream")
            // Headers must be set before the first body byte is written to the output stream.
            ctx.header("Content-Length", file.length().toString())
            val output: ServletOutputStream = ctx.outputStream()
            // Closes only the file stream. The servlet output stream is flushed below but left
            // open.
            FileInputStream(file).use { input ->
                input.copyTo(output)
            }
            output.flush()
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun handlePush(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")

        if (serialNumber.isNullOrBlank()) {
            logger.warn("handlePush: Missing SN parameter")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        val operation = "handlePush"
        val claimedDoorRef = claimDoorForRequest(serialNumber, operation)
        val session = openSessionOrRelease(claimedDoorRef, operation)
        try {
            // Stays empty when no door matches, so early log lines carry no door prefix.
            var logPrefix: String = ""
            val door: Door? = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door != null) logPrefix = DriverBase.logPrefix(door)

            val doorRef = if (door != null) EvtDevRef(door) else null

            verifyClaimedDoor(door, claimedDoorRef, serialNumber, operation)

            if (door == null) {
                logger.info("${logPrefix}handlePush: Door not found with externalId=$serialNumber")
                handleUnknownDoor(serialNumber, session, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val doorState = findOrAddDoorState(door, session)

            if (doorState == null) {
                logger.warn("${logPrefix}handlePush: DoorState not found for $doorRef with externalId=$serialNumber")
                ctx.status(503).result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val logPrefixWithDoor = doorState.logPrefix
            logger.info("${logPrefixWithDoor}handlePush: ${DoorRef(door)}")

            // Delegate the push data to the push handler
            doHandlePush(ctx, session, door, doorState, logPrefixWithDoor)

            doorStatesBackingStore.update(doorState)

            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) doorClaims.release(claimedDoorRef, operation)
            dbFacade.closeSession(session)
        }
    }

    /**
     * Formats the standard (non-DST) offset of the door's time zone for the device.
     */
    private fun targetMachineTz(door: Door): String {
        val tzId = DbFacade.getTimeZone(door, DateTimeZone.getDefault().id)
        // Standard offset only, so the daylight saving shift is never included. For
        // America/New_York this is -18000000 ms (-5 h) in July as well as in January.
        val offsetMs = DateTimeZone.forID(tzId).getStandardOffset(System.currentTimeMillis())
        return Domain2ZkOmni.formatTimeZoneOffset(offsetMs)
    }

    private fun handleGetRtData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        val type = ctx.queryParam("type")

        if (serialNumber.isNullOrBlank()) {
            logger.warn("handleGetRtData: Missing SN parameter")
            ctx.status(400).result("Missing SN parameter")
            return
        }

        // Only type=time is supported; anything else gets a 400.
        if (type != "time") {
            logger.warn("handleGetRtData: unsupported type=$type from SN=$serialNumber")
            ctx.status(400).result("Unsupported type")
            return
        }

        val session = dbFacade.openSession()
        try {
            val door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door == null) {
                logger.info("handleGetRtData: Door not found with externalId=$serialNumber")
                ctx.status(400).result("Device not found")
                return
            }
            // Uses the time of this request together with the door's standard offset.
            val result = DeviceClock.rtDataTimeResponse(System.currentTimeMillis(), targetMachineTz(door))
            logger.info("${DriverBase.logPrefix(door)}handleGetRtData: $result")
            // Plain text answer with status 200, and no registry=error style body.
            ctx.status(200).result(result).contentType("text/plain")
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun handleGetPing(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")

        if (serialNumber.isNullOrBlank()) {
            logger.warn("handleGetPing: Missing SN parameter")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        // If the door is already claimed elsewhere, answer OK without processing the ping.
        val operation = "handleGetPing"
        // The pair holds the door ref and its log prefix. A null result means no claim is tried,
        // and the lookup below decides the answer.
        val quickRef = findDoorRefBySerialNumber(serialNumber)
        if (quickRef != null) {
            // Zero wait: a ping never blocks on a busy door. If another request holds the claim,
            // the device still gets OK and will ping again, so pings do not queue up behind slow
            // handlers.
            val claimed = doorClaims.claim(quickRef.first, operation, 0L)
            if (!claimed) {
                if (logger.isDebugEnabled) logger.debug("${quickRef.second}handleGetPing: door busy, held by ${doorClaims.describeHolder(quickRef.first.unid!!) ?: "another instance"}")
                ctx.status(200).result("OK")
                return
            }
        }

        // Non-null only when the claim above succeeded, because a failed claim has already
        // returned. With no ref found, nothing is claimed and the finally block releases nothing.
        val claimedDoorRef = quickRef?.first
        val session = openSessionOrRelease(claimedDoorRef, operation)
        try {
            var logPrefix: String = ""
            val door: Door? = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door != null) logPrefix = DriverBase.logPrefix(door)

            val doorRef = if (door != null) EvtDevRef(door) else null

            verifyClaimedDoor(door, claimedDoorRef, serialNumber, operation)

            // Unlike registry, push and request, an unknown door on ping is only logged.
            // handleUnknownDoor is not called and nothing is committed.
            if (door == null) {
                logger.info("${logPrefix}handleGetPing: Door not found with externalId=$serialNumber")
                ctx.status(400).result("registry=error\nError=Device not found")
                return
            }

            val doorState = findOrAddDoorState(door, session)

            if (doorState == null) {
                logger.warn("${logPrefix}handleGetPing: DoorState not found for $doorRef with externalId=$serialNumber")
                ctx.status(503).result("registry=error\nError=Device not available")
                return
            }

            val logPrefixWithDoor = doorState.logPrefix
            // Delegate to the ping handler
            doHandleGetPing(ctx, session, door, doorState, logPrefixWithDoor)

            doorStatesBackingStore.update(doorState)

            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) doorClaims.release(claimedDoorRef, operation)
            dbFacade.closeSession(session)
        }
    }

    private fun handleGetRequest(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")

        if (serialNumber.isNullOrBlank()) {
            logger.warn("handleGetRequest: Missing SN parameter")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        if (logger.isDebugEnabled) logger.debug("handleGetRequest: serialNumber=$serialNumber")

        val operation = "handleGetRequest"
        val claimedDoorRef = claimDoorForRequest(serialNumber, operation)
        val session = openSessionOrRelease(claimedDoorRef, operation)
        try {
            var logPrefix: String = ""
            val door: Door? = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door != null) logPrefix = DriverBase.logPrefix(door)

            val doorRef = if (door != null) EvtDevRef(door) else null

            verifyClaimedDoor(door, claimedDoorRef, serialNumber, operation)

            if (door == null) {
                handleUnknownDoor(serialNumber, session, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val doorState = findOrAddDoorState(door, session)

            if (doorState == null) {
                logger.warn("${logPrefix}handleGetRequest: DoorState not found for $doorRef with externalId=$serialNumber")
                // A door with no DoorState is also passed to handleUnknownDoor here, which the
                // other handlers do not do.
                handleUnknownDoor(serialNumber, session, logPrefix)
                ctx.status(503).result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }


            val logPrefixWithDoor = doorState.logPrefix
            // A door without a registry code yet is reported online before its request is handled.
            if (doorState.registryCode == null) {
                if (logger.isDebugEnabled) logger.debug("${logPrefixWithDoor}handleGetRequest: DoorState.registryCode is null")
                reportOnline(doorState, session)
            }

            // Delegate to the request handler
            doHandleGetRequest(ctx, session, door, doorState, logPrefixWithDoor)

            // Update door state cache
            doorStatesBackingStore.update(doorState)

            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) doorClaims.release(claimedDoorRef, operation)
            dbFacade.closeSession(session)
        }
    }

}
