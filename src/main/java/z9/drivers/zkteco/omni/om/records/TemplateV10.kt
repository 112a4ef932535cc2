package z9.drivers.zkteco.omni.om.records

/**
 * A `templatev10` fingerprint upload. Per the device push protocol FingerID is 0-9 and Valid is
 * 0 (disabled), 1 (normal) or 3 (duress): duress rides in Valid, not in the finger id.
 */
data class TemplateV10(
    val pin: Int?,
    @field:WireName("FingerID") val fingerId: Int?,
    val size: Int?,
    val valid: Int?,
    val template: String?
) {
    val actualFingerId: Int? get() = fingerId

    val isDuress: Boolean get() = ((valid ?: 0) and 2) != 0
}

/** A `templatev10` row sent to the device; Valid 1 normal, 3 duress. */
data class TemplateV10ApiUpdate(
    val pin: Int,
    @field:WireName("FingerID") val fingerId: Int,
    val size: Int,
    val valid: Int,
    val template: String
)

/** Deletes `templatev10` rows (sent without its null fields): all of a pin, or one finger. */
data class TemplateV10Delete(
    val pin: Int,
    @field:WireName("FingerID") val fingerId: Int? = null,
    val valid: Int? = null
)
