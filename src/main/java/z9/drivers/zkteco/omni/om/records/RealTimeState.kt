package z9.drivers.zkteco.omni.om.records

/**
 * The door's real-time state (`cdata?table=rtstate`), hex byte strings, e.g.
 * RealTimeState(sensor=01,alarm=00,relay=01,power=03,battery=03,status=00,runstatus=0000).
 */
data class RealTimeState(
    val time: String?,
    val sensor: String?,
    val relay: String?,
    val alarm: String?,
    val door: String?,
    val power: String?,
    val battery: String?,
    val status: String?,
    val runstatus: String?
)
