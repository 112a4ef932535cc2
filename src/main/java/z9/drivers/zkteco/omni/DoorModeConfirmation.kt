package z9.drivers.zkteco.omni

import java.io.Serializable
import z9.om.dev.types.DoorMode

/**
 * Reports a door mode only once the device has acknowledged the commands that apply it: the SET
 * OPTIONS carrying Door1VerifyType, the CONTROL DEVICE static state commands, or both.
 */
class DoorModeConfirmation : Serializable {

    sealed class Outcome {
        class Confirmed(val doorMode: DoorMode) : Outcome()
        class Refused(val doorMode: DoorMode, val commandType: String, val returnValue: Int) : Outcome()
    }

    /** The mode awaiting acknowledgement; null when none is. */
    private var pendingDoorMode: DoorMode? = null
    private var awaitSetOptions = false
    private var awaitStaticState = false
    private var setOptionsCommandId: Int? = null
    private var setOptionsAcked = false
    private val staticStateCommandIds = LinkedHashSet<Int>()
    private var lastStaticStateSent = false

    /**
     * Called with the mode an options reply enforces and how this tick sends it. Sent by neither,
     * the device already holds it: it is returned for reporting. Otherwise it waits for the acks
     * and null is returned.
     */
    fun expect(doorMode: DoorMode, viaSetOptions: Boolean, viaControlDevice: Boolean): DoorMode? {
        clear()
        if (!viaSetOptions && !viaControlDevice) return doorMode
        pendingDoorMode = doorMode
        awaitSetOptions = viaSetOptions
        awaitStaticState = viaControlDevice
        return null
    }

    fun setOptionsSent(commandId: Int) {
        if (pendingDoorMode != null && awaitSetOptions) setOptionsCommandId = commandId
    }

    /** [last] marks the final queued static state command. */
    fun staticStateSent(commandId: Int, last: Boolean) {
        if (pendingDoorMode == null || !awaitStaticState) return
        staticStateCommandIds += commandId
        if (last) lastStaticStateSent = true
    }

    /**
     * [Outcome.Confirmed] once every awaited command succeeded, [Outcome.Refused] when one of them
     * failed (the expectation ends either way); null for any other ack or while more are awaited.
     */
    fun onAck(commandId: Int, returnValue: Int): Outcome? {
        val doorMode = pendingDoorMode ?: return null
        val commandType = when {
            commandId == setOptionsCommandId -> "SET OPTIONS"
            commandId in staticStateCommandIds -> "CONTROL DEVICE"
            else -> return null
        }
        if (returnValue != 0) {
            clear()
            return Outcome.Refused(doorMode, commandType, returnValue)
        }
        if (commandId == setOptionsCommandId) setOptionsAcked = true else staticStateCommandIds -= commandId
        val setOptionsDone = !awaitSetOptions || setOptionsAcked
        val staticStateDone = !awaitStaticState || (lastStaticStateSent && staticStateCommandIds.isEmpty())
        if (!setOptionsDone || !staticStateDone) return null
        clear()
        return Outcome.Confirmed(doorMode)
    }

    fun clear() {
        pendingDoorMode = null
        awaitSetOptions = false
        awaitStaticState = false
        setOptionsCommandId = null
        setOptionsAcked = false
        staticStateCommandIds.clear()
        lastStaticStateSent = false
    }
}
