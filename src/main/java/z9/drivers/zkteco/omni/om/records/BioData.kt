package z9.drivers.zkteco.omni.om.records

/** A `biodata` upload (face 9/0, palm 10 ...); field names per the device push protocol. */
data class BioData(
    val pin: Int?,
    val no: Int?,
    val index: Int?,
    val valid: Int?,
    val duress: Int?,
    val type: Int?,
    val majorVer: Int?,
    val minorVer: Int?,
    val format: Int?,
    val tmp: String?
)

/** A `biodata` template row sent to the device. */
data class BioDataApiUpdate(
    val pin: Int,
    val no: Int = 0,
    val index: Int = 0,
    val valid: Int = 1,
    val duress: Int = 0,
    val type: Int,
    val majorVer: Int?,
    val minorVer: Int?,
    val format: Int = 0,
    val tmp: String
)

/** Deletes a pin's `biodata` of one type. */
data class BioDataDelete(val pin: Int, val type: Int)
