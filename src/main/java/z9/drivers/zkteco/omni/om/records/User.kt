package z9.drivers.zkteco.omni.om.records

/**
 * Table `user`. Fields and order as in CommandBuilder's example row; StartTime and EndTime use
 * ZkOmniDateFormat's FORMAT_1 encoding, Group is the multi-card group.
 */
data class User(
    val pin: Int,
    val cardNo: String? = null,
    val password: String? = null,
    val group: Int? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val name: String? = null,
    val privilege: Int? = null,
    val selected: Int? = null
)

/** Deletes the `user` row of a pin. */
data class UserDelete(val pin: Int)
