package z9.drivers.zkteco.omni

/**
 * Schedules to device timezone slots. Slot 1 stays the device's default timezone, used for
 * credentials without a schedule, so schedules get 2..[MAX_SLOT].
 */
class TimezoneSlotMap : SlotMap("TZ:", 2, MAX_SLOT) {

    companion object {
        // The code names no limit; 50 assumed.
        const val MAX_SLOT = 50
    }

    fun assignNextSlot(schedUnid: Int): Int = assignNext(schedUnid) { MaxTimezoneSlotException("Max timezone slots exceeded: $it") }

    fun removeSchedule(schedUnid: Int) = remove(schedUnid)
}

class MaxTimezoneSlotException(message: String) : Exception(message)
