package z9.drivers.zkteco.omni

import java.io.Serializable

/**
 * Numbered device slots in [firstSlot]..[lastSlot], each held by one domain object unid. The slot
 * a remote object occupies is kept in its sync element's remote tag as "<tagPrefix><slot>".
 */
abstract class SlotMap(
    private val tagPrefix: String,
    private val firstSlot: Int,
    private val lastSlot: Int,
) : Serializable {

    /** unid -> slot */
    private val slotsByUnid = LinkedHashMap<Int, Int>()

    /** Null for a null tag, another map's tag, or a slot out of range. */
    fun parseRemoteTag(remoteTag: String?): Int? {
        if (remoteTag == null || !remoteTag.startsWith(tagPrefix)) return null
        return remoteTag.substring(tagPrefix.length).toIntOrNull()?.takeIf { it in firstSlot..lastSlot }
    }

    fun createRemoteTag(slot: Int): String = tagPrefix + slot

    fun getSlot(unid: Int): Int? = slotsByUnid[unid]

    /**
     * Records a slot already used on the device (read back from a remote tag). That slot wins:
     * another unid holding it loses it and gets a new one when next assigned.
     */
    fun assignSlot(slot: Int, unid: Int) {
        slotsByUnid.entries.removeIf { it.value == slot && it.key != unid }
        slotsByUnid[unid] = slot
    }

    /** The unid's slot, else the lowest free one; [full] builds the exception when none is free. */
    protected fun assignNext(unid: Int, full: (String) -> Exception): Int {
        slotsByUnid[unid]?.let { return it }
        val used = slotsByUnid.values.toHashSet()
        val slot = (firstSlot..lastSlot).firstOrNull { it !in used }
            ?: throw full("all ${lastSlot - firstSlot + 1} device slots ($firstSlot..$lastSlot) are in use; unid $unid gets none")
        slotsByUnid[unid] = slot
        return slot
    }

    protected fun remove(unid: Int) {
        slotsByUnid.remove(unid)
    }

    fun clear() {
        slotsByUnid.clear()
    }
}
