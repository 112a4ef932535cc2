package z9.drivers.zkteco.omni.om

/** A device's command result line `ID=<id>&Return=<code>&CMD=<type>`. */
data class DeviceCmd(
    val commandId: Int,
    val returnValue: Int,
    val commandType: String
) {
    companion object {
        /** Throws on a line without ID, a numeric Return or CMD. */
        fun parse(line: String): DeviceCmd {
            val values = line.trim().split('&').associate {
                val eq = it.indexOf('=')
                require(eq > 0) { "not a key=value pair: $it" }
                it.substring(0, eq) to it.substring(eq + 1)
            }
            return DeviceCmd(
                requireNotNull(values["ID"]) { "no ID" }.trim().toInt(),
                requireNotNull(values["Return"]) { "no Return" }.trim().toInt(),
                requireNotNull(values["CMD"]) { "no CMD" }.trim()
            )
        }
    }
}
