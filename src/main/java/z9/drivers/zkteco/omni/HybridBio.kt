package z9.drivers.zkteco.omni

/**
 * Helpers for colon-separated per-type capability lists ("<type0>:<type1>:<type2>:…")
 * reported by devices.
 *
 * Decides for a device the [Delivery] matching its capabilities: photo wins whenever the
 * device supports it on the index; template is fallback; both unsupported → no delivery.
 * When both capability fields are absent, photo is delivered.
 */
object HybridBio {
    /** Bio types the server handles. */
    private val SERVER_TYPES: Set<Int> = setOf(9, 10)

    /** Server's own support list: one entry per type 0..10, "1" for the server's types, else "0". */
    val SERVER_SUPPORT: String = (0..10).joinToString(":") { if (it in SERVER_TYPES) "1" else "0" }

    enum class Delivery {
        PHOTO, TEMPLATE, NONE,
    }

    /**
     * A blank or missing position counts as absent. For example, element("0:1::1", 2) and
     * element("0:1", 5) are both null.
     */
    fun element(list: String?, type: Int): String? =
        list?.split(':')?.getOrNull(type)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Any value other than "0" counts as support, so "2" does too.
     */
    fun supports(list: String?, type: Int): Boolean = element(list, type)?.let { it != "0" } == true

    /**
     * Resolve what to deliver for a given bio [type] and the device's capability fields.
     * Returns [Delivery.PHOTO] (including the both-absent fallback), [Delivery.TEMPLATE],
     * or [Delivery.NONE].
     */
    fun delivery(type: Int, devicePhotoSupport: String?, deviceDataSupport: String?): Delivery =
        when {
            // This runs before the server-type check, so with both fields absent even types
            // outside SERVER_TYPES get a photo.
            devicePhotoSupport == null && deviceDataSupport == null -> Delivery.PHOTO
            type !in SERVER_TYPES -> Delivery.NONE
            supports(devicePhotoSupport, type) -> Delivery.PHOTO
            supports(deviceDataSupport, type) -> Delivery.TEMPLATE
            else -> Delivery.NONE
        }

    /** True when no mismatch is confirmed; absent / non-"major.minor" fields don't block. */
    fun versionMatches(deviceVersions: String?, type: Int, major: Int?, minor: Int?): Boolean {
        val v = element(deviceVersions, type) ?: return true
        if (v == "0") return true
        val parts = v.split('.')
        val devMajor = parts[0].toIntOrNull() ?: return true
        // Once the device reports a parsable major, a null major blocks. Device "3.1" matches
        // major 3 with minor null, but not with minor 2.
        if (major == null || major != devMajor) return false
        val devMinor = parts.getOrNull(1)?.toIntOrNull() ?: return true
        if (minor != null && minor != devMinor) return false
        return true
    }
}
