package z9.drivers.zkteco.omni

import z9.drivers.zkteco.omni.om.records.EventCode
import z9.om.dev.types.DoorMode

/**
 * A door state pinned on the device by CONTROL DEVICE rather than by Door1VerifyType.
 *
 * CONTROL DEVICE params follow the device push protocol's documented AABBCCDD form: AA=01 is the
 * output operation on door BB=01, address type CC=01 (door lock), DD the open time in seconds
 * (00 closes, FF holds open). The lockdown operation (AA=06, CC=01 lock, 00 release) is assumed.
 */
enum class DoorStaticState {
    NONE,
    UNLOCKED,
    LOCKED;

    companion object {
        const val HOLD_OPEN = "010101FF"
        const val CLOSE = "01010100"
        const val LOCKDOWN = "06010100"
        const val LOCKDOWN_RELEASE = "06010000"

        fun of(doorMode: DoorMode): DoorStaticState = when {
            doorMode.isStaticLocked -> LOCKED
            doorMode.isStaticUnlocked -> UNLOCKED
            else -> NONE
        }

        /** The rtlog event the device writes when it carries out [param], if any. */
        fun deviceEventFor(param: String): Int? = when (param) {
            HOLD_OPEN -> EventCode.REMOTE_UNLOCK.code
            CLOSE -> EventCode.REMOTE_LOCK.code
            else -> null
        }

        /**
         * The params that move the door from [from] (null: not known) to [target]. Each step is
         * idempotent, so from an unknown state every one is sent.
         */
        internal fun transition(from: DoorStaticState?, target: DoorStaticState): List<String> {
            val steps = ArrayList<String>()
            if (target != UNLOCKED && from != NONE && from != LOCKED) steps += CLOSE
            if (target != LOCKED && from != NONE && from != UNLOCKED) steps += LOCKDOWN_RELEASE
            if (target == UNLOCKED) steps += HOLD_OPEN
            if (target == LOCKED) steps += LOCKDOWN
            return steps
        }
    }
}
