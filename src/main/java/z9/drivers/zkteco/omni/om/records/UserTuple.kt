package z9.drivers.zkteco.omni.om.records

/** The three rows that make up one device user. */
data class UserTuple(
    val user: User,
    val extUser: ExtUser,
    val userAuthorize: UserAuthorize
)
