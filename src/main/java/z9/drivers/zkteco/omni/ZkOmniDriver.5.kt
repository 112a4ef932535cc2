package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.DevAspectStateDelta
import z9.db.devstatedelta.ExternalStateDelta
import z9.db.devstatedelta.PowerStateDelta
import z9.db.devstatedelta.TamperStateDelta
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.zkteco.omni.om.records.EventCode
import z9.drivers.zkteco.omni.om.records.RealTimeState
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.drivers.zkteco.omni.om.records.RtLog
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.state.ActivityState
import z9.om.dev.state.BatteryState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.PowerState
import z9.om.dev.state.TamperState
import z9.om.dev.types.Door
import z9.util.Bytes
import z9.util.Logging

/**
 * [ZkOmniDriver].
 *
 * A [DeviceDriver] for ZK Omni devices using the Push protocol.
 */

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    /**
     * One deserializer instance serves every request handled by this driver instance.
     */
    private val recordDeserializer: RecordDeserializer = RecordDeserializer()

    // ============================================================
    // ============== POST /iclock/cdata requests =================
    // ============================================================

    private fun doHandlePostTableRequest(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        table: String,
        dataTableName: String?
    ) {
        logger.info(logPrefix + "doHandlePostTableRequest: table=" + table + " dataTableName=" + dataTableName)
        when (table) {
            // -----------------------------------------------------------
            // POST /iclock/cdata?SN=<SerialNumber>&table=rtlog
            // Real-time pushed record
            // -----------------------------------------------------------
            "rtlog" -> doHandlePostTableRequest_RealTimeLog(ctx, session, door, doorState, logPrefix)

            // -----------------------------------------------------------
            // POST /iclock/cdata?SN=<SerialNumber>&table=rtstate
            // Real-time state
            // -----------------------------------------------------------
            "rtstate" -> doHandlePostTableRequest_RealTimeState(ctx, session, door, doorState, logPrefix)

            // -----------------------------------------------------------
            // POST /iclock/cdata?SN=<SerialNumber>&table=tabledata&tablename=<DataTableName>
            //      plus POST data
            // -----------------------------------------------------------
            "tabledata" -> { if (dataTableName == null) {
                // A tabledata post without tablename gets 200 with no body, unlike the
                // unknown-table branch, which also returns "OK".
                logger.warn(logPrefix + "doHandlePostTableRequest: Missing dataTableName, ignoring and responding with 200")
                ctx.status(200)
                return
            }
                doHandlePostTableRequest_TableData(ctx, session, door, doorState, logPrefix, dataTableName) }

            // -----------------------------------------------------------
            // POST /iclock/cdata?SN=<SerialNumber>&table=options
            //      plus POST data
            // -----------------------------------------------------------
            "options" -> doHandlePostTableRequest_Options(ctx, session, door, doorState, logPrefix)


            // ------------------ OBSOLETE -------------------------------

            // POST /iclock/cdata?SN=<SerialNumber>&type=att&table=ATTLOG
            //      plus POST data
            // -----------------------------------------------------------
            "ATTLOG" -> {
                // A null externalId is reported as an empty serial number.
                val serialNumber = door.externalId ?: ""
                val deviceType = "att"
                reportUnsupportedProtocolMode(
                    session = session,
                    door = door,
                    logPrefix = logPrefix,
                    serialNumber = serialNumber,
                    deviceType = deviceType,
                    pushVer = ctx.queryParam("pushver"),
                    context = "doHandlePostTableRequest")
                // Obsolete tables are reported as an unsupported protocol mode, yet still logged
                // and acknowledged like supported ones.
                doHandlePostTableRequest_AttLog(ctx, session, door, doorState, logPrefix) }

            // POST /iclock/cdata?SN=<SerialNumber>&type=att&table=OPERLOG
            //      plus POST data
            // -----------------------------------------------------------
            "OPERLOG" -> {
                val serialNumber = door.externalId ?: ""
                val deviceType = "att"
                reportUnsupportedProtocolMode(
                    session = session,
                    door = door,
                    logPrefix = logPrefix,
                    serialNumber = serialNumber,
                    deviceType = deviceType,
                    pushVer = ctx.queryParam("pushver"),
                    context = "doHandlePostTableRequest")
                doHandlePostTableRequest_OperLog(ctx, session, door, doorState, logPrefix) }


            else -> {
                // Unknown or unsupported table
                logger.warn(logPrefix + "doHandlePostTableRequest: Unknown/unsupported table=" + table + ", ignoring and responding with 200 and OK")
                // Unknown tables are acknowledged with 200 and "OK" and nothing is stored.
                ctx.status(200).result("OK")
            }
        }
    }
    // ==============================================================
    // ============= GET /iclock/cdata requests =====================
    // ==============================================================

    private fun doHandleGetTableRequest_TableData(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        dataTableName: String) {
        logger.info(logPrefix + "doHandleGetTableRequest_TableData: dataTableName=" + dataTableName + " - TODO")
        // GET table data is answered with 200 and no body, whatever the table name.
        ctx.status(200)
    }

    private fun doHandlePostTableRequest_RealTimeLog(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState?,
        logPrefix: String
    ) {
        logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog")

        val body = ctx.body()

        // The body is deserialized before the DoorState check, so a malformed record answers 400
        // even when no DoorState exists.
        val rtLog = try {
            recordDeserializer.deserialize(body, RtLog::class)
        } catch (e: Exception) {
            logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeLog: Offending RtLog body: " + body)
            logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeLog: Unable to deserialize RtLog: " + e, e)
            ctx.status(400)
            return
        }

        logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog: " + rtLog)

        // With no DoorState or no stored Door, the request answers 404 and no event is saved.
        if (doorState == null) {
            logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeLog: no DoorState")
            ctx.status(404)
            return
        }
        // The Door is loaded again from the session using doorState.doorRef.unid, and that
        // instance replaces the parameter for filtering and saving events.
        val door = session.get(Door::class.java, doorState.doorRef.unid)
        if (door == null) {
            logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeLog: no Door")
            ctx.status(404)
            return
        }

        // The device also logs the commands this driver sent; such a record is
        // consumed here instead of being saved as an event.
        if (doorState.expectedDeviceEvents.consume(rtLog.event, rtLog.toString(), System.currentTimeMillis())) {
            logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog: event " + rtLog.event +
                " is the device's record of a command this driver sent; not saved")
            ctx.status(200).result("OK")
            return
        }
        // A remote unlock while the lockdown was cancelled elsewhere: read the
        // options again to reconcile the door's static state.
        if (rtLog.event == EventCode.REMOTE_UNLOCK.code && doorState.staticState.lockdownCancelledElsewhere()) {
            logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeLog: the lockdown was cancelled outside Z9; " +
                "queuing GET OPTIONS to reconcile the door's static state")
            // This overwrites any GET OPTIONS command already pending, and the log record is still
            // converted and saved below.
            doorState.pendingGetOptionsCommand = initialGetOptionsCommand()
        }

        // Any conversion failure gives an empty list, so the record is still acknowledged with 200
        // and "OK" but nothing is saved.
        val evtBuilders = try {
            doorState.domain2ZkOmni.toEvtBuilders(rtLog, session, door, doorState.accountRef)
        } catch (e: SkipDomainObjectException) {
            logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog: " + e)
            listOf()
        } catch (e: UnconvertableDomainObjectException) {
            logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog: " + e)
            listOf()
        } catch (e: Exception) {
            logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeLog: " + e)
            listOf()
        }

        for (b in evtBuilders) {
            // Each builder is first filtered by the door's configuration and then saved through
            // the duplicate check. A null result logs nothing.
            if (!DbFacade.ignoreBasedOnConfig(b, door)) {
                val evt = dbFacade.saveEvtIfNotDuplicate(logPrefix, session, b)
                if (evt != null) logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog: " + Logging.evtToString(evt))
            }
        }

        val result = "OK"
        logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog: " + result)
        ctx.status(200).result(result)
    }


    private fun doHandlePostTableRequest_RealTimeState(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {
        logger.info(logPrefix + "doHandlePostTableRequest_RealTimeState")

        val body= ctx.body()
        // Splitting on \r?\n accepts both CRLF and LF line endings.
        val lines = body.split(Regex("""\r?\n"""))

        for (line in lines) {
            logger.info(" " + line)
        }
        val mostRecentLine: String? = if (lines.isNotEmpty()) lines.last() else null
        // String.split always returns at least one element, so an empty body yields [""] and still
        // reaches the deserializer.
        if (mostRecentLine == null) {
            logger.info(logPrefix + ("doHandlePostTableRequest_RealTimeState: no lines"))
        } else {
            logger.info(logPrefix + ("doHandlePostTableRequest_RealTimeState: $mostRecentLine"))
            //realTimeState=RealTimeState(sensor=01,alarm=00,relay=01,power=03,battery=03,status=00,runstatus=0000)
            val realTimeState: RealTimeState
            try {
                // The whole body is deserialized, not just mostRecentLine; mostRecentLine is used
                // only for logging. A failure here answers 400 and no aspect state is changed.
                realTimeState = recordDeserializer.deserialize(body, RealTimeState::class)
            } catch (e: Exception) {
                logger.warn(logPrefix +  "doHandlePostTableRequest_RealTimeState: Offending RealTimeState line: $mostRecentLine")
                logger.warn(logPrefix +  "doHandlePostTableRequest_RealTimeState: Unable to deserialize RealTimeState: $e", e)
                ctx.status(400)
                return
            }

            logger.info(logPrefix + "doHandlePostTableRequest_RealTimeState: $realTimeState")

            // The first alarm byte is a bit field of alarm conditions

            val alarm = realTimeState.alarm
            val alarmBytes: ByteArray? = try {
                Bytes.fromHexString(alarm)
            } catch (e: Exception) {
                logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeState: Invalid alarm: " + alarm)
                null
            }
            val alarmByte0: Byte? = alarmBytes?.let {
                // Fewer than 8 decoded alarm bytes are treated as invalid even though only byte 0
                // is read. A bad alarm skips only the alarm aspects; sensor and relay are still
                // applied.
                if (it.size < 8) {
                    logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeState: Invalid alarm: " + alarm)
                    null
                } else {
                    it[0]
                }
            }
            if (alarmByte0 != null) {
                logger.info(logPrefix + ("doHandlePostTableRequest_RealTimeState: alarmByte0=" + alarmByte0))
                // Infix "and" binds tighter than "!=", so this is the same test as the
                // parenthesised lines below.
                val forcedOpen: Boolean = alarmByte0.toInt() and 0x01 != 0
                val tamper: Boolean    = (alarmByte0.toInt() and 0x02) != 0
                val duressPin: Boolean    = (alarmByte0.toInt() and 0x04) != 0
                val duressFingerprint: Boolean    = (alarmByte0.toInt() and 0x08) != 0
                val heldOpen: Boolean = (alarmByte0.toInt() and 0x10) != 0
                val mainsPowerFailure: Boolean = (alarmByte0.toInt() and 0x20) != 0
                val batteryPowerFailure: Boolean  = (alarmByte0.toInt() and 0x40) != 0
                // toInt() sign-extends a negative Byte but keeps its low 8 bits, so the 0x80 mask
                // still works. For example, byte 0x21 sets bits 0x01 and 0x20, meaning forced open
                // and mains power failure.
                val readerDisassembly: Boolean    = (alarmByte0.toInt() and 0x80) != 0


                // Every alarm aspect is written on each update, so a cleared bit resets its aspect
                // to INACTIVE, NORMAL, PRIMARY_POWER or BATTERY_OK. Each duress bit adds its own
                // label, and with neither set EXTERNAL_0 gets null.
                dbFacade.changeDevAspectState(
                    doorState.logPrefix,
                    session,
                    doorState.doorRef.unid,
                    ActivityStateDelta(DevAspect.DOOR_FORCED, if (forcedOpen) ActivityState.ACTIVE else ActivityState.INACTIVE),
                    ActivityStateDelta(DevAspect.DOOR_HELD, if (heldOpen) ActivityState.ACTIVE else ActivityState.INACTIVE),
                    TamperStateDelta(if (tamper) TamperState.TAMPER else TamperState.NORMAL),
                    PowerStateDelta(if (mainsPowerFailure) PowerState.OFF_PRIMARY_POWER else PowerState.PRIMARY_POWER),
                    BatteryStateDelta(if (batteryPowerFailure) BatteryState.BATTERY_FAIL else BatteryState.BATTERY_OK),
                    TamperStateDelta(DevAspect.SECONDARY_TAMPER, if (readerDisassembly) TamperState.TAMPER else TamperState.NORMAL),
                    ExternalStateDelta(DevAspect.EXTERNAL_0,
                        if (duressPin) {
                            if (duressFingerprint) "Duress PIN | Fingerprint" else "Duress PIN"
                        }
                        else {
                            if (duressFingerprint) "Duress Fingerprint" else null
                        })
                )
            }

            // Door open
            // Locked/unlocked

            val sensorByte0: Byte? = try {
                // getOrNull(0) makes an empty decode give null instead of throwing. Only bit 0 of
                // the first byte is used, so "01" means the door is open.
                Bytes.fromHexString(realTimeState.sensor).getOrNull(0)
            } catch (e: Exception) {
                logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeState: Invalid sensor: " + realTimeState.sensor)
                null
            }
            val relayByte0: Byte? = try {
                // Bit 0 of the first relay byte set means the lock is released.
                Bytes.fromHexString(realTimeState.relay).getOrNull(0)
            } catch (e: Exception) {
                logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeState: Invalid relay: " + realTimeState.relay)
                null
            }

            if (sensorByte0 != null || relayByte0 != null) {
                val doorOpen = sensorByte0?.let { (it.toInt() and 0x01) != 0 }
                val lockReleased = relayByte0?.let { (it.toInt() and 0x01) != 0 }

                logger.info(logPrefix + "doHandlePostTableRequest_RealTimeState: " +
                        "sensor=" + realTimeState.sensor + " -> doorOpen=" + doorOpen + ", " +
                        "relay=" + realTimeState.relay + " -> lockReleased=" + lockReleased)

                // Only apply the aspects we actually have values for; an unparseable byte leaves
                // its aspect alone instead of fabricating a CLOSED/LOCKED reading from nothing.
                val deltas = mutableListOf<DevAspectStateDelta>()
                doorOpen?.let { deltas.add(ActivityStateDelta(DevAspect.DOOR_OPEN, if (it) ActivityState.ACTIVE else ActivityState.INACTIVE)) }
                lockReleased?.let { deltas.add(ActivityStateDelta(DevAspect.DOOR_UNLOCKED, if (it) ActivityState.ACTIVE else ActivityState.INACTIVE)) }
                // This guard keeps changeDevAspectState from being called with no deltas when both
                // values are null.
                if (deltas.isNotEmpty()) {
                    dbFacade.changeDevAspectState(doorState.logPrefix, session, doorState.doorRef.unid, *deltas.toTypedArray())
                }
            }
        }

        logger.info(logPrefix + "doHandlePostTableRequest_RealTimeState: " + body)

        val result = "OK"
        logger.info(logPrefix + "doHandlePostTableRequest_RealTimeState: " + result)
        ctx.status(200).result(result)
    }

    private fun doHandlePostTableRequest_OperLog(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {
        logger.info(logPrefix + "doHandlePostTableRequest_OperLog")

        val body = ctx.body()
        // The body is split only for logging; nothing from an OPERLOG post is stored.
        val lines = body.split(Regex("""\r?\n"""))

        for (line in lines) logger.info(" " + line)

        logger.info(logPrefix + "doHandlePostTableRequest_OperLog: " + body)

        val result = "OK"
        logger.info(logPrefix + "doHandlePostTableRequest_OperLog: " + result)
        ctx.status(200).result(result)
    }

    private fun doHandlePostTableRequest_AttLog(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {
        logger.info(logPrefix + "doHandlePostTableRequest_AttLog")

        val body = ctx.body()
        // The body is split only for logging; nothing from an ATTLOG post is stored.
        val lines = body.split(Regex("""\r?\n"""))

        for (line in lines) logger.info(" " + line)

        logger.info(logPrefix + "doHandlePostTableRequest_AttLog: " + body)

        val result = "OK"
        logger.info(logPrefix + "doHandlePostTableRequest_AttLog: " + result)
        ctx.status(200).result(result)
    }

    private fun doHandlePostTableRequest_TableData(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        dataTableName: String
    ) {
        logger.info(logPrefix + "doHandlePostTableRequest_TableData dataTableName=" + dataTableName)

        // Only these three table names have dedicated handlers; any other table is logged and
        // acknowledged.
        when (dataTableName) {
            "biodata"                   -> doHandlePostTableRequest_BioData(ctx, session, door, doorState, logPrefix)
            "biophoto"                  -> doHandlePostTableRequest_BioPhoto(ctx, session, door, doorState, logPrefix)
            "templatev10"               -> doHandlePostTableRequest_TemplateV10(ctx, session, door, doorState, logPrefix)

            else -> {
                val body = ctx.body()
                val lines = body.split(Regex("""\r?\n"""))

                // Other table bodies go through redactForLogging before they are logged, both
                // whole and line by line.
                logger.info(logPrefix + "doHandlePostTableRequest_TableData: " + redactForLogging(body))
                for (line in lines) logger.info(" " + redactForLogging(line))

                ctx.status(200).result("OK")
            }
        }
    }




}
