package z9.drivers.zkteco.omni.om.records

/**
 * Table `mulcarduser`: one card of a multi-card device user. Pin, CardNo, LossCardFlag and
 * CardType per the device push protocol; the validity fields use the user's FORMAT_1 encoding.
 */
data class MulCardUser(
    val pin: Int,
    val cardNo: String?,
    val lossCardFlag: Int?,
    val cardType: Int?,
    val startTime: String?,
    val endTime: String?,
    val disable: Int?
)

/** Deletes every `mulcarduser` row of a pin. */
data class MulCardUserDelete(val pin: Int)

/** What a cred sends in multi-card mode: both null means nothing to send. */
data class MulCardCredApiUpdate(
    val userTuple: UserTuple?,
    val mulCardUser: MulCardUser?
)
