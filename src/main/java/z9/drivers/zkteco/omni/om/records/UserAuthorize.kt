package z9.drivers.zkteco.omni.om.records

/**
 * Table `userauthorize`; fields per the device push protocol: the time zone slot and the door
 * bit mask (1 = door 1) the pin may open.
 */
data class UserAuthorize(
    val pin: Int,
    val authorizeTimezoneId: Int,
    val authorizeDoorId: Int
)

/** Deletes every `userauthorize` row of a pin. */
data class UserAuthorizeDelete(val pin: Int)
