package z9.drivers.zkteco.omni

/**
 * Binary data formats to the device's wgformat ids. The code names no range; 1..[MAX_SLOT] is
 * assumed.
 */
class DataFormatSlotMap : SlotMap("WG:", 1, MAX_SLOT) {

    companion object {
        const val MAX_SLOT = 50
    }

    fun assignNextSlot(formatUnid: Int): Int = assignNext(formatUnid) { MaxDataFormatSlotException("Max data format slots exceeded: $it") }

    fun removeFormat(formatUnid: Int) = remove(formatUnid)
}

class MaxDataFormatSlotException(message: String) : Exception(message)
