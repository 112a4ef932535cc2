package z9.drivers.zkteco.omni

/**
 * Holiday types to the device's holiday type numbers 1..3 (the device knows three holiday types).
 */
class HolTypeSlotMap : SlotMap("HT:", 1, 3) {

    fun assignNextSlot(holTypeUnid: Int): Int = assignNext(holTypeUnid) { MaxHolTypeSlotException("Max holiday type slots exceeded: $it") }

    fun removeHolType(holTypeUnid: Int) = remove(holTypeUnid)
}

class MaxHolTypeSlotException(message: String) : Exception(message)
