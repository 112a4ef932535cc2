package z9.drivers.zkteco.omni

/**
 * Credential holder types to the device's multi-card groups 1..[MAX_GROUP]; a device user's Group
 * and the MultiMCard group fields come from here.
 */
class CredHolderTypeGroupMap : SlotMap("GRP:", 1, MAX_GROUP) {

    companion object {
        // The code names no limit; 99 groups assumed.
        const val MAX_GROUP = 99
    }

    fun assignNextGroup(credHolderTypeUnid: Int): Int = assignNext(credHolderTypeUnid) { MaxCredHolderTypeGroupException("Max credholder type groups exceeded: $it") }

    fun getGroup(credHolderTypeUnid: Int): Int? = getSlot(credHolderTypeUnid)
}

class MaxCredHolderTypeGroupException(message: String) : Exception(message)
