package z9.drivers.zkteco.omni.om.records

/**
 * One real-time event (`cdata?table=rtlog`); field names per the device push protocol. A record
 * without an event code is malformed.
 */
data class RtLog(
    val time: String?,
    val pin: String?,
    val cardNo: String?,
    val siteCode: Int?,
    val linkId: Int?,
    val eventAddr: Int?,
    val event: Int,
    val inOutStatus: Int?,
    val verifyType: Int?,
    val index: Int?
)
