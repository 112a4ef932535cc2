package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.commondata.CommonDoorModes
import z9.db.devstatedelta.DevAspectStateDelta
import z9.db.devstatedelta.DoorModeDelta
import z9.drivers.DriverBase
import z9.drivers.zkteco.omni.om.DeviceCmd
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.Dev
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.sync.SyncObjType
import z9.util.Logging

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver: DriverBase() {
    private val MAX_REJECTED_ATTEMPTS: Int


    private fun doHandleDeviceCmd(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        val body = ctx.body()
        logger.info(logPrefix + "doHandleDeviceCmd: ${body}")

        val lines = body.split("\r?\n".toRegex())

        val resultLines = mutableListOf<String>()

        // The last parsed command, so that a following non-command line can be attributed to it
        var prevDeviceCmd: DeviceCmd? = null

        // Blank lines are skipped, so blank separators between an ack and its data line do not
        // stop that line from being routed by prevDeviceCmd.
        for (line in lines.filter {it.isNotBlank()}) {
            if (line.startsWith("ID=")) {
                val deviceCmd: DeviceCmd
                try {
                    deviceCmd = DeviceCmd.parse(line)
                } catch (ex: Exception) {
                    logger.warn(logPrefix + "doHandleDeviceCmd: offending line: ${line}")
                    logger.warn(logPrefix + "doHandleDeviceCmd: failed to parse line: ${ex}", ex)
                    // One unparseable ack rejects the whole body with 400 and no ack echo. Acks
                    // earlier in the loop have already updated sync state and cleared their
                    // tracking entries.
                    ctx.status(400).result("Invalid body")
                    return
                }

                // A refusal of the userauthorize DELETE sent ahead of a re-sent device user is only logged as a
                // warning and not treated as a failed command.
                val refullaut = doorState.authorizationReplacementCommandIds().remove(deviceCmd.commandId)
                        && (deviceCmd.returnValue != 0)

                // The replacement-id removal above runs on every ack, so that commandId is
                // consumed whether or not the device refused it.
                if (refullaut) {
                    logger.warn(logPrefix + "doHandleDeviceCmd: ${deviceCmd}: the device refused the userauthorize DELETE ahead of a re-sent device user with ${zkOmniReturnCodeText(deviceCmd.returnValue)}; harmless if the user had no time rules on the device, otherwise its earlier time rules remain alongside the new one")
                } else {
                    if (deviceCmd.returnValue != 0) {
                        logger.warn(logPrefix + "doHandleDeviceCmd: ${deviceCmd}")
                    } else {
                        logger.info(logPrefix + "doHandleDeviceCmd: ${deviceCmd}")
                    }
                }

                // Removing the spec means a repeated ack for the same commandId finds none and
                // falls into the no-spec branch.
                val syncUpdateSpec = synchronized (doorState.syncUpdateSpecsByCommandId) {
                    doorState.syncUpdateSpecsByCommandId.remove(deviceCmd.commandId)
                }

                doorState.staticState.onAck(deviceCmd.commandId, deviceCmd.returnValue)

                // Only negative returns withdraw awaited events. A positive nonzero return still
                // leaves them expected.
                if (deviceCmd.returnValue < 0) {
                    // The device did NOT accept this commandId so discard any awaited event with this commandId!
                    doorState.expectedDeviceEvents.withdraw(deviceCmd.commandId)
                }

                // Confirm the door mode this ack (if any) acknowledges: a clean success reports the mode, a
                // refusal only logs the failure and leaves the previous mode reported.
                when (val outcome = doorState.doorModeConfirmation.onAck(deviceCmd.commandId, deviceCmd.returnValue)) {
                    is DoorModeConfirmation.Outcome.Confirmed -> {
                        logger.info(logPrefix + "doHandleDeviceCmd: device confirmed door mode ${Logging.doorModeToString(outcome.doorMode)} (commandId=${deviceCmd.commandId})")
                        DbFacade.beginTransactionIfNotActive(session)
                        reportDoorMode(session, door, logPrefix, outcome.doorMode)
                    }
                    is DoorModeConfirmation.Outcome.Refused -> {
                        // Log only -- the previous door mode stays reported.
                        val doorModeStr: String = Logging.doorModeToString(outcome.doorMode)
                        logger.warn(logPrefix + "doHandleDeviceCmd: device refused door mode ${doorModeStr}: ${outcome.commandType} commandId=${deviceCmd.commandId} ${zkOmniReturnCodeText(outcome.returnValue)}; the previous door mode stays reported")
                    }
                    null -> Unit
                }

                if (syncUpdateSpec == null) {
                    // Untracked commands, SET OPTIONS and CONTROL DEVICE commands have no syncUpdateSpec;
                    // only warn about the others.
                    if (!doorState.untrackedCommandIds().remove(deviceCmd.commandId)
                            && deviceCmd.commandType != "SET OPTIONS"
                            && !deviceCmd.commandType.startsWith("CONTROL DEVICE")) {
                        logger.warn(logPrefix + "doHandleDeviceCmd: no syncUpdateSpec for commandId=${deviceCmd.commandId}")
                    }
                } else {
                    // Any nonzero return counts as a rejection here, positive or negative,
                    // although only negative ones withdrew awaited events above.
                    if (deviceCmd.returnValue != 0) {
                        // The device did NOT accept the change (nonzero return), so do NOT advance the sync state
                        // for this entity; it is retried on the next poll unless it is now parked.
                        val objType: SyncObjType = syncUpdateSpec.objType
                        val objUnid: Int = syncUpdateSpec.objUnid
                        val nowParked = doorState.noteRejection(objType, objUnid, syncUpdateSpec.objVersion, deviceCmd.returnValue, MAX_REJECTED_ATTEMPTS)
                        logger.warn(logPrefix + "doHandleDeviceCmd: device rejected commandId=${deviceCmd.commandId} (${deviceCmd.commandType}) for ${syncUpdateSpec.objType} unid=${syncUpdateSpec.objUnid} with ${zkOmniReturnCodeText(deviceCmd.returnValue)}; sync state NOT advanced" + (if (nowParked) "; parked, it will not be re-sent until it changes or the door is resynced" else "; will retry on the next poll"))
                        if (nowParked) {
                            raiseRejectionParkedEvt(session, door, doorState, logPrefix, syncUpdateSpec, deviceCmd.returnValue)
                        }
                    } else {
                        logger.info(logPrefix + "doHandleDeviceCmd: syncUpdateSpec for commandId=${deviceCmd.commandId}: ${syncUpdateSpec}")
                        // The device accepted it so if it still has a rejection record it is now resolved: clear it.
                        val objType: SyncObjType = syncUpdateSpec.objType
                        val objUnid: Int = syncUpdateSpec.objUnid
                        doorState.clearRejection(objType, objUnid)
                        // A transaction is opened only when this ack writes to the database, so
                        // acks that change nothing leave the session untouched.
                        DbFacade.beginTransactionIfNotActive(session)
                        doorState.syncStateTracker.execute(session, syncUpdateSpec)
                    }
                }

                if (deviceCmd.commandType == "UPGRADE") {
                    handleUpgradeResult(session, door, doorState, logPrefix, deviceCmd)
                }

                // Every parsed ack is echoed back, e.g. "ID=7&Return=-1&CMD=SET OPTIONS",
                // including failed ones.
                val resultLine = "ID=${deviceCmd.commandId}&Return=${deviceCmd.returnValue}&CMD=${deviceCmd.commandType}"

                // Nonzero returns are logged as warnings, except the refused userauthorize DELETE handled above.
                if (deviceCmd.returnValue != 0 && !refullaut) {
                    logger.warn(logPrefix + "doHandleDeviceCmd: ${resultLine}")
                } else {
                    logger.info(logPrefix + "doHandleDeviceCmd: ${resultLine}")
                }

                resultLines += resultLine
                prevDeviceCmd = deviceCmd
            } else {
                logger.info("prevDeviceCmd: ${prevDeviceCmd}")
                logger.info("non-command-response line: ${line}")

                // Only lines following a GET OPTIONS ack are processed. Other non-command lines,
                // and any that come before the first ack, are logged and dropped.
                if (prevDeviceCmd?.commandType == "GET OPTIONS") {
                    doHandleGetOptionsResult(line, ctx, session, door, doorState, logPrefix)
                }
            }
        }

        // Acks are separated by blank lines, e.g. two acks give "A\r\n\r\n\r\nB". A body with no
        // acks still gets 200 with an empty result.
        val result = resultLines.joinToString("\r\n\r\n\r\n")
        logger.info(logPrefix + "doHandleDeviceCmd: responding with ${result}")

        ctx.status(200).result(result)
    }

    private fun doHandlePostQueryData(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        // Table data is answered by its own handler. Any other POST body is parsed as an options
        // result and answered with "OK".
        if (ctx.queryParam("type")=="tabledata") {
            doHandlePostQueryData_TableData(ctx, session, doorState, logPrefix, ctx.queryParam("tablename"))
        } else {
            val body = ctx.body()
            logger.info(logPrefix + "doHandlePostQueryData: ${redactForLogging(body)}")
            doHandleGetOptionsResult(body, ctx, session, door, doorState, logPrefix)
            val result = "OK"
            logger.info(logPrefix + "doHandlePostQueryData: responding with ${result}")
            ctx.status(200).result(result)
        }
    }

    private fun reportDoorMode(session: Session, door: Door, logPrefix: String, doorMode: DoorMode) {
        logger.info(logPrefix + "reportDoorMode: ${Logging.doorModeToString(doorMode)}")
        // The door is reported through its Dev aspect state, with the event code taken from the
        // mode being reported.
        dbFacade.changeDevAspectState(logPrefix, session, (door as Dev),
                arrayOf<DevAspectStateDelta>(DoorModeDelta(
                        doorMode,
                        EvtBuilder(CommonDoorModes.doorModeToEvtCode(doorMode)) )))
    }

}
