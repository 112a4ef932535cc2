/*
 * Holds one firmware UPGRADE command and renders it as the device's command line, with checksum,
 * url and size in that fixed order.
 */
package z9.drivers.zkteco.omni

import java.io.Serializable

/**
 * `C:<id>:UPGRADE checksum=<md5>,url=<url>,size=<bytes>` (keys per the device push protocol);
 * the device then fetches `/iclock/file?SN=...&url=<url>`.
 */
class UpgradeCommand(
    var commandId: Int,
    val checksum: String,
    val size: Long,
    val url: String
) : Serializable {

    /**
     * Left out of the command string; only toString shows it.
     */
    var softwareUpdateUnid: Int? = null

    fun toCommandString(): String = "C:$commandId:UPGRADE checksum=$checksum,url=$url,size=$size"

    override fun toString(): String =
        "UpgradeCommand(commandId=$commandId, checksum=$checksum, size=$size, url=$url, softwareUpdateUnid=$softwareUpdateUnid)"

    companion object {
        private const val serialVersionUID = 1L
    }
}
