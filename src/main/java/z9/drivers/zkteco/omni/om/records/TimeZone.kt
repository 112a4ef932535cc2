package z9.drivers.zkteco.omni.om.records

/**
 * Table `timezone` (not java.util.TimeZone): three intervals per weekday and per holiday type,
 * each `(startHHMM shl 16) + endHHMM`, 0 for none; field names per the device push protocol.
 */
data class TimeZone(
    val timezoneId: Int,
    val sunTime1: Int = 0, val sunTime2: Int = 0, val sunTime3: Int = 0,
    val monTime1: Int = 0, val monTime2: Int = 0, val monTime3: Int = 0,
    val tueTime1: Int = 0, val tueTime2: Int = 0, val tueTime3: Int = 0,
    val wedTime1: Int = 0, val wedTime2: Int = 0, val wedTime3: Int = 0,
    val thuTime1: Int = 0, val thuTime2: Int = 0, val thuTime3: Int = 0,
    val friTime1: Int = 0, val friTime2: Int = 0, val friTime3: Int = 0,
    val satTime1: Int = 0, val satTime2: Int = 0, val satTime3: Int = 0,
    val hol1Time1: Int = 0, val hol1Time2: Int = 0, val hol1Time3: Int = 0,
    val hol2Time1: Int = 0, val hol2Time2: Int = 0, val hol2Time3: Int = 0,
    val hol3Time1: Int = 0, val hol3Time2: Int = 0, val hol3Time3: Int = 0
)

/** Deletes a `timezone` slot. */
data class TimeZoneDelete(val timezoneId: Int?)
