package z9.drivers.zkteco.omni

import java.io.Serializable

/**
 * The door's CONTROL DEVICE static state: the state the device has acknowledged ([applied], null
 * while not known) and the params queued or sent to reach the last target.
 */
class DoorStaticStateTracker : Serializable {

    /** One queued CONTROL DEVICE param; [reaches] is set on the last step of a transition. */
    private class Step(val param: String, val reaches: DoorStaticState?) : Serializable

    /** A static state command handed out by [next]. */
    class Sent(val commandId: Int, val param: String, val last: Boolean)

    var applied: DoorStaticState? = null
        private set

    private val queue = ArrayList<Step>()

    /** Sent and not yet acknowledged, by command id. */
    private val inFlight = LinkedHashMap<Int, Step>()

    /**
     * Queues the params that move the device to [target] and returns them; none when it is there
     * already. A new target replaces whatever was still queued.
     */
    fun reconcile(target: DoorStaticState): List<String> {
        queue.clear()
        if (applied == target && inFlight.isEmpty()) return emptyList()
        // While commands are unacknowledged the device's state is not known.
        val params = DoorStaticState.transition(if (inFlight.isEmpty()) applied else null, target)
        params.forEachIndexed { i, param -> queue += Step(param, if (i == params.size - 1) target else null) }
        return params
    }

    /** Hands out the next queued command; [nextCommandId] is called only when there is one. */
    fun next(nextCommandId: () -> Int): Sent? {
        if (queue.isEmpty()) return null
        val step = queue.removeAt(0)
        val commandId = nextCommandId()
        inFlight[commandId] = step
        return Sent(commandId, step.param, queue.isEmpty())
    }

    /**
     * A success of a transition's last step applies its target. A refusal leaves the state unknown
     * and drops the rest of the transition, so the next reconcile sends it again in full.
     */
    fun onAck(commandId: Int, returnValue: Int) {
        val step = inFlight.remove(commandId) ?: return
        if (returnValue != 0) {
            applied = null
            queue.clear()
            inFlight.clear()
        } else if (step.reaches != null) {
            applied = step.reaches
        }
    }

    /**
     * Called for a remote unlock the driver did not cause: true when that contradicts an applied
     * lockdown, which then counts as not known so the next reconcile sends it again.
     */
    fun lockdownCancelledElsewhere(): Boolean {
        if (applied != DoorStaticState.LOCKED) return false
        applied = null
        return true
    }

    fun reset() {
        applied = null
        queue.clear()
        inFlight.clear()
    }
}
