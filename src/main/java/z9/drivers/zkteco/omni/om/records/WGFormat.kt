package z9.drivers.zkteco.omni.om.records

/**
 * Table `wgformat`: a Wiegand card format in a device slot. The formats are bit patterns
 * (per the device push protocol: CardFormat marks facility/card bits, ParityFormat the parity bits).
 */
data class WGFormat(
    val id: Int,
    val name: String?,
    val cardFormat: String?,
    val parityFormat: String?
)

/** Deletes a `wgformat` slot. */
data class WGFormatDelete(val id: Int)
