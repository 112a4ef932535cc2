package z9.drivers.zkteco.omni

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.TimeUnit
import org.apache.commons.codec.digest.DigestUtils
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.ObjPropertyAuto
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.evt.EvtDevRef
import z9.presentation.SoftwareVersion

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
    private var executor: RoundRobinScheduledExecutorService? = null
    @Volatile
    private var stopping = false

    inner class DoorSoftwareUpdateTask(
        private val doorRef: EvtDevRef,
        val logPrefix: String,
        val softwareUpdateUnid: Int,
        val filename: String,
        val versionNumber: String?,
        val customPath: String?,
        val devPlatform: DevPlatform?,
        val devType: DevType?,
        val devMod: DevMod?,
    ) : Runnable {
        private var claimAttempts = 0

        /**
         * Tasks already scheduled when the driver stops exit here without claiming the door.
         */
        override fun run() {
            if (stopping) return

            val operation = "DoorSoftwareUpdateTask"
            // The count lives on this instance, so repeated runs of the same task report a rising
            // attempt number.
            ++claimAttempts
            // The return sits outside the try, so a failed claim never reaches the finally and
            // never releases a claim this task does not hold.
            if (!claimDoorForTask(
                    doorRef,
                    operation,
                    logPrefix,
                    this,
                    claimAttempts,
                )
            ) {
                return
            }

            // Once the claim succeeds, the finally releases it on every path, including offline
            // doors and missing files.
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid.toInt())

                if (doorState.pendingUpgradeCommand != null) {
                    // Only one pending upgrade is kept; log and replace it.
                    logger.warn(
                        "${doorState.logPrefix}DoorSoftwareUpdateTask: pendingUpgradeCommand already set " +
                        "to ${doorState.pendingUpgradeCommand}; replacing with new bundle"
                    )
                }

                // Resolved before the door state is touched, so a missing bundle leaves the
                // existing pending command unchanged.
                val file = resolveSoftwareUpdateFile()
                val fileSize = file.length()
                val md5 = FileInputStream(file).use { DigestUtils.md5Hex(it) }
                // For example, unid 42 gives "softwareUpdate-42".
                val url = "softwareUpdate-${softwareUpdateUnid}"

                val command = UpgradeCommand(0, md5, fileSize, url)
                command.softwareUpdateUnid = softwareUpdateUnid
                doorState.pendingUpgradeCommand = command
                doorState.lastIssuedUpgradeVersionNumber = versionNumber

                logger.info(
                    "${doorState.logPrefix}DoorSoftwareUpdateTask: queued UPGRADE command for " +
                    "SoftwareUpdate.unid=${softwareUpdateUnid} file=${file.path} size=$fileSize " +
                    "md5=$md5 url=$url"
                )

                // Persisted last, after both the command and the version number are set on the
                // state.
                doorStatesBackingStore.update(doorState)
            } catch (e: DoorOfflineException) {
                logger.info("${logPrefix}DoorSoftwareUpdateTask: doorRef=${doorRef}: $e")
            } catch (e: Exception) {
                logger.warn("${logPrefix}DoorSoftwareUpdateTask: doorRef=${doorRef}: $e", e)
            } finally {
                doorClaims.release(doorRef, operation)
            }
        }

        /**
         * Resolve the on-disk path of this SoftwareUpdate's bundle file: uses customPath if
         * not blank, otherwise composes a default from the devPlatform/devType/devMod
         * ordinals, rooted at the configured softwareUpdatePath directory ("swupdates" if unset).
         */
        private fun resolveSoftwareUpdateFile(): File {
            // If daemonGlobals is null this throws, and run logs it as a warning.
            val softwareUpdateConfig = daemonGlobals!!.daemonConfig.softwareUpdateConfig
            val folderRoot =
                if (softwareUpdateConfig == null) "swupdates"
                else softwareUpdateConfig.softwareUpdatePath ?: "swupdates"
            val pathPart =
                if (customPath != null && !customPath.isBlank()) customPath
                else run {
                    // A null enum falls back to ordinal 0. For example, platform 2, type 5 and no
                    // mod give "2/5/0" on a '/' separator system.
                    val plat = devPlatform?.ordinal ?: 0
                    val dtyp = devType?.ordinal ?: 0
                    val dmod = devMod?.ordinal ?: 0
                    "$plat${File.separator}$dtyp${File.separator}$dmod"
                }
            val file = File(File(folderRoot, pathPart), filename)
            // isFile also rejects a directory with the bundle's name.
            if (!file.isFile) {
                throw FileNotFoundException("SoftwareUpdate file not found on disk: ${file.absolutePath}")
            }
            return file
        }
    }

    /**
     * Marks every placeholder controller as online + encrypted and records the
     * platform software version.
     */
    inner class InitialDevStateRunnable : Runnable {
        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {
            val dbSession = dbFacade.openSession()
            try {
                // find placeholders
                @Suppress("UNCHECKED_CAST")
                val controllers = dbSession.createCriteria(Controller::class.java)
                    .add(
                        Restrictions.eq(
                            ObjPropertyAuto.Controller.devMod.propertyName,
                            DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER,
                        ))
                    .list() as List<Controller>

                for (controller in controllers) {
                    dbFacade.changeDevAspectState(
                        "",
                        dbSession,
                        controller,
                        CommStateDelta(CommState.ONLINE),
                        CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                        DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION),
                    )
                }

                // An empty placeholder list still reaches this point and commits nothing.
                DbFacade.flushAndCommitIfTransactionActive(dbSession)
            } finally {
                // The session is closed even when the query or a state change throws.
                dbFacade.closeSession(dbSession)
            }
        }
    }

    /**
     * Submits a dev-state sweep and reschedules itself to run again in 15 minutes.
     */
    inner class PeriodicDevStateRunnable : Runnable {
        /**
         * The reschedule sits outside the catch, so a failing sweep does not end the 15 minute
         * cycle.
         */
        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }

            // With no executor set, the chain stops here.
            executor?.schedule(
                null,
                PeriodicDevStateRunnable(),
                15,
                TimeUnit.MINUTES,
            )
        }

        private fun runSafe() {
            submitDevStateSweep()
        }
    }

    enum class VlBioPushMode {
        BIOPHOTO_ONLY,

        BIODATA_ONLY,

        NEGOTIATED,
    }

}
