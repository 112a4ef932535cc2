package z9.drivers.zkteco.omni.om.records

/** A `biophoto` upload; field names per the device push protocol. */
data class BioPhoto(
    val pin: Int?,
    val type: Int?,
    val size: Int?,
    val content: String?,
    val index: Int?
)

/** A `biophoto` row sent to the device: base64 Content (Format 0) of the given Type. */
data class BioPhotoApiUpdate(
    val pin: Int,
    val type: Int,
    val size: Int,
    val content: String,
    val format: Int = 0
)

/** Deletes a pin's `biophoto` of one type. */
data class BioPhotoDelete(val pin: Int, val type: Int)
