package z9.drivers.zkteco.omni

import org.hibernate.Session
import z9.db.DbChange
import z9.db.DbFacade
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.evt.EvtDevRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    enum class VlBioPushMode {
        BIOPHOTO_ONLY,
        BIODATA_ONLY,
        NEGOTIATED,
    }

    companion object {

        val PLATFORM: DevPlatform = DevPlatform.ZK_OMNI
        val doorDevMod: DevMod = DevMod.DOOR_ZK_OMNI
        /**
         * The sync state tracker is keyed on the same platform as the driver.
         */
        val syncStateTrackerDevPlatform: DevPlatform = PLATFORM

        var doorDisableEncryptionDefault: Boolean = false
            private set

        @JvmStatic
        var MULTI_CARD_USER_MODE_ENABLED: Boolean = true

        // Taken from the z9.zkomni.vlBioPushMode system property.
        @JvmStatic
        var VL_BIO_PUSH_MODE: VlBioPushMode = vlBioPushModeFromProperty(
            System.getProperty("z9.zkomni.vlBioPushMode")
        )

        val DATE_FORMAT_OPTION:ZkOmniDateFormat.DateFormatOption = ZkOmniDateFormat.DateFormatOption.FORMAT_1_SECONDS

        // Case-insensitive match on the trimmed value; a missing or unrecognised value
        // falls back to BIOPHOTO_ONLY.
        internal fun vlBioPushModeFromProperty(value: String?): VlBioPushMode {
            // Enum names are unique, so at most one entry matches. A null value never equals a
            // name and falls through to the default.
            return VlBioPushMode.entries.firstOrNull {
                it.name.equals(value?.trim(), ignoreCase = true)
            } ?: VlBioPushMode.BIOPHOTO_ONLY
        }

        @JvmStatic
        fun deviceSidePinForCred(cred: Cred): Int? {
            // In multi-card mode the PIN is the holder's unid, so all creds of one holder share
            // it. The result is null when the cred has no holder.
            return if (MULTI_CARD_USER_MODE_ENABLED) cred.credHolder?.unid else cred.unid
        }
    }

    /**
     * Volatile so that a stop flag set on another thread is seen by queued tasks before they start
     * work.
     */
    @Volatile
    private var stopping = false

    inner class DevStateRunnable_SingleDoor(
        private val doorRef: EvtDevRef, private val logPrefix: String) : Runnable {
        override fun run() {
            // Exceptions are logged and swallowed so none escape run().
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {
            val operation = "DevStateRunnable_SingleDoor"
            // If another operation holds the door, this pass is skipped and not retried here.
            if (!doorClaims.claim(doorRef, operation, 0L)) {
                if (logger.isDebugEnabled())
                    logger.debug("${logPrefix}${operation}: not claimed: $doorRef")
                return
            }
            try {
                val session = dbFacade.openSession()
                try {
                    val doorState = doorStatesBackingStore.get(doorRef.unid)
                    if (null != doorState) {
                        // openSession may return null; this fails fast rather than passing null
                        // on.
                        updateDoorDevState(doorState, session!!)
                        doorStatesBackingStore.update(doorState)
                    }
                    // This commits whether or not a DoorState was found.
                    DbFacade.flushAndCommitIfTransactionActive(session)
                } finally {
                    dbFacade.closeSession(session)
                }
            } finally {
                // This sits in the outer finally, so the claim is released even when opening or
                // using the session throws.
                doorClaims.release(doorRef, operation)
            }
        }

    }

    inner class DbChangesRunnable(private val changes: List<DbChange>) : Runnable {
        override fun run() {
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

    inner class ControllerResync_singleDevRunnable(private val controllerUnid: Int) : Runnable {
        override fun run() {
            if (stopping) return
            controllerResync_singleDev_correctThread(controllerUnid)
        }
    }

    inner class DoorMomentaryUnlockTask(private val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        private var claimAttempts = 0

        override fun run() {
            if (stopping) {
                return
            }

            val operation = "DoorMomentaryUnlockTask"
            // The attempt counter is incremented before the call, so the first run counts as
            // attempt 1. Only this task passes an explicit limit of 10; the others use
            // claimDoorForTask's default.
            if (!claimDoorForTask(doorRef, operation, logPrefix, this, ++claimAttempts, 10)) {
                return
            }
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid)
                if (null != doorState.pendingControlDeviceCommand) {
                    logger.warn("${doorState.logPrefix}${operation}: pendingControlDeviceCommand already set to ${doorState.pendingControlDeviceCommand}")
                }
                val control = ControlDeviceCommand(0, "01010105")
                // This overwrites any command that is still pending. The earlier one is only
                // logged above, not kept.
                doorState.pendingControlDeviceCommand = control
                logger.info("${doorState.logPrefix}${operation}: setting pending command: $control")
                doorStatesBackingStore.update(doorState)
            } catch (e: DoorOfflineException) {
                logger.info("${logPrefix}${operation}: doorRef=${doorRef}: $e")
            } catch (e: Exception) {
                logger.warn("${logPrefix}${operation}: doorRef=${doorRef}: $e", e)
            } finally {
                doorClaims.release(doorRef, operation)
            }
        }
    }

    inner class DoorResync_singleDevRunnable(val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        private var claimAttempts = 0

        override fun run() {
            if (stopping) {
                return
            }

            val operation = "DoorResync_singleDevRunnable"
            if (!claimDoorForTask(doorRef, operation, logPrefix, this, ++claimAttempts)) {
                return
            }
            try {
                val doorState: DoorState? = doorStatesBackingStore.get(doorRef.unid)
                // Returning inside try still runs the finally and releases the claim.
                if (null == doorState) {
                    logger.warn("${logPrefix}${operation}: No DoorState for $doorRef")
                    return
                }
                doorResync_singleDev_correctThread(doorState)
                // The resync mutates doorState in memory; this persists it to the backing store.
                doorStatesBackingStore.update(doorState)
            } finally {
                doorClaims.release(doorRef, operation)
            }
        }
    }

    // --------------------------------------------------------------------------------------
    // Queues a GetOptions command for the door
    // --------------------------------------------------------------------------------------
    inner class DoorRequeryOptionsTask(private val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        private var claimAttempts = 0

        override fun run() {
            if (stopping) {
                return
            }

            val operation = "DoorRequeryOptionsTask"
            if (!claimDoorForTask(doorRef, operation, logPrefix, this, ++claimAttempts)) {
                return
            }
            try {
                val doorState = doorStatesBackingStore.get(doorRef.unid)
                if (null == doorState) {
                    logger.info("${logPrefix}${operation}: No DoorState for $doorRef")
                    return
                }
                // This replaces any GetOptions command already pending.
                doorState.pendingGetOptionsCommand = initialGetOptionsCommand()
                doorStatesBackingStore.update(doorState)
                logger.info("${logPrefix}${operation}: queued GET OPTIONS for $doorRef")
            } finally {
                doorClaims.release(doorRef, operation)
            }
        }
    }


    inner class DoorReboot_singleDevRunnable(private val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        private var claimAttempts = 0

        override fun run() {
            if (stopping) {
                return
            }

            val operation = "DoorReboot_singleDevRunnable"
            if (!claimDoorForTask(doorRef, operation, logPrefix, this, ++claimAttempts)) {
                return
            }
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid)
                doorReboot_singleDev_correctThread(doorState)
                doorStatesBackingStore.update(doorState)
            } catch (e: Exception) {
                // This covers the offline case as well, logged at warn with no stack trace.
                logger.warn("${logPrefix}doorReboot_singleDev_correctThread: $e")
            } finally {
                doorClaims.release(doorRef, operation)
            }
        }
    }
}
