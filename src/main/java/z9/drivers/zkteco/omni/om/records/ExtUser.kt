package z9.drivers.zkteco.omni.om.records

/** Table `extuser`; fields per the device push protocol (FunSwitch bit 0: extended door open time). */
data class ExtUser(
    val pin: Int,
    val funSwitch: Int = 0
)

/** Deletes the `extuser` row of a pin. */
data class ExtUserDelete(val pin: Int)
