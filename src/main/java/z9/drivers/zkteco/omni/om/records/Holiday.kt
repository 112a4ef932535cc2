package z9.drivers.zkteco.omni.om.records

/** Table `holiday`: a date (yyyyMMdd) and its holiday type 1-3; field names per the device push protocol. */
data class Holiday(
    @field:WireName("Holiday") val date: Int,
    val holidayType: Int
)

/** Deletes the `holiday` row of a date. */
data class HolidayDelete(@field:WireName("Holiday") val date: Int)
