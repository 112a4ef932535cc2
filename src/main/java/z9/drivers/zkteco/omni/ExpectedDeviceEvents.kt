package z9.drivers.zkteco.omni

import java.io.Serializable

/**
 * Real-time log events the device is expected to write for commands this driver sent, so that
 * its record of them is consumed rather than saved as an event. An expectation lapses after
 * [EXPIRY_MS], or when the device refuses its command.
 */
class ExpectedDeviceEvents : Serializable {

    companion object {
        const val EXPIRY_MS: Long = 2L * 60L * 1000L
    }

    private class Expected(val event: Int, val commandId: Int, val atMillis: Long) : Serializable

    private val expected = ArrayList<Expected>()

    fun expect(event: Int, commandId: Int, nowMillis: Long) {
        expire(nowMillis)
        expected += Expected(event, commandId, nowMillis)
    }

    /**
     * True when [event] was expected; the oldest matching expectation is used up.
     */
    fun consume(event: Int?, description: String, nowMillis: Long): Boolean {
        expire(nowMillis)
        val match = expected.firstOrNull { it.event == event } ?: return false
        expected.remove(match)
        if (logger.isDebugEnabled) {
            logger.debug("ExpectedDeviceEvents.consume: commandId=${match.commandId}: $description")
        }
        return true
    }

    fun withdraw(commandId: Int) {
        expected.removeIf { it.commandId == commandId }
    }

    private fun expire(nowMillis: Long) {
        expected.removeIf { nowMillis - it.atMillis > EXPIRY_MS }
    }
}
