/*
 * Groups fourteen settings into one immutable value with generated equality and copy; five strings
 * and errorDelay are required, the other eight default to null.
 */
package z9.drivers.zkteco.omni.om

data class ClientConfiguration(
    val serverVersion: String,
    val serverName: String,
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
     * Builds a no-argument instance with empty strings, errorDelay 0 and every nullable field
     * null, the last four through their declared defaults.
     */
    constructor() : this("", "", 0, null, "", null, "", null, "", null)
}
