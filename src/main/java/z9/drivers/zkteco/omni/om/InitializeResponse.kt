/*
 * Data class holding one reply's values: registry status and code, server name and versions, error
 * and request delays, transfer times, interval and tables, realtime flag, session id, timeout and
 * biometric support settings. Only the strings and errorDelay are required.
 */
package z9.drivers.zkteco.omni.om

data class InitializeResponse(
    val registry: String,
    val registryCode: String,
    val serverVersion: String,
    val serverName: String,
    val pushProtVer: String,
    val errorDelay: Int,
    val requestDelay: Int? = null,
    val transTimes: String,
    val transInterval: Int? = null,
    val transTables: String,
    val realtime: Int? = null,
    val sessionId: String,
    val timeoutSec: Int? = null,
    val bioPhotoFun: Int? = null,
    val bioDataFun: Int? = null,
    val multiBioDataSupport: String? = null,
    val multiBioPhotoSupport: String? = null
) {
    /**
     * Builds an empty reply: required strings become "", errorDelay 0, and nullable ones null; the
     * four biometric fields keep their null defaults.
     */
    constructor() : this("", "", "", "", "", 0, null, "", null, "", null, "", null)
}
