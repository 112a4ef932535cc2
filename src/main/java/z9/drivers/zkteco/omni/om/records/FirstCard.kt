package z9.drivers.zkteco.omni.om.records

/** Table `firstcard`; field names per the device push protocol. */
data class FirstCard(
    @field:WireName("DoorID") val doorNo: Int,
    @field:WireName("TimezoneID") val timezone: Int,
    val pin: Int
)

/** Deletes the door's `firstcard` rows; [ALL] covers the single door these devices have. */
data class FirstCardDelete(val doorNo: Int) {

    fun toRecord(): String = "DoorID=$doorNo"

    companion object {
        val ALL = FirstCardDelete(1)
    }
}
