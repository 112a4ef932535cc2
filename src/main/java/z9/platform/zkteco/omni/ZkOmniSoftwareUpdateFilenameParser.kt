package z9.platform.zkteco.omni

import z9.om.dev.DevMod

/**
 * Omni model names per DevMod, and the model a device name or firmware bundle filename carries.
 * Both are read with the same pattern, so a door's model and a bundle's model compare with plain
 * equality.
 */
object ZkOmniSoftwareUpdateFilenameParser {
    /** The child DevMods of the Omni door; the generic DOOR_ZK_OMNI has no model. */
    private val MODEL_BY_DEV_MOD: Map<DevMod, String> = mapOf(
        DevMod.DOOR_ZK_OMNI_AC20 to "AC20",
        DevMod.DOOR_ZK_OMNI_AC30 to "AC30",
    )

    /**
     * The model as a token of its own: "AC30", "ac30_fw_2.3.1.tgz" and "Omni-AC20 Pro" match,
     * "AC300" and "XAC30" do not.
     */
    private val MODEL_RE = Regex("(?<![A-Z0-9])(" + MODEL_BY_DEV_MOD.values.joinToString("|") + ")(?![0-9])",
        RegexOption.IGNORE_CASE)

    fun expectedDeviceNameForDevMod(devMod: DevMod?): String? = MODEL_BY_DEV_MOD[devMod]

    fun deviceNameMatchesDevMod(deviceName: String, devMod: DevMod?): Boolean {
        val expected = expectedDeviceNameForDevMod(devMod) ?: return false
        return parseModel(deviceName) == expected
    }

    /** The model named in [filename] (or a device name), upper case; null when none is named. */
    fun parseModel(filename: String): String? =
        MODEL_RE.find(filename)?.groupValues?.get(1)?.uppercase()
}
