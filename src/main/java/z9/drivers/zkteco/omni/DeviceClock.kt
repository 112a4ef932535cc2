package z9.drivers.zkteco.omni

import java.util.Date
import java.util.TimeZone

/**
 * Helpers for the device-clock wire format. Timestamps are encoded in GMT via the shared
 * [ZkOmniDateFormat] encoder, regardless of the runtime default zone.
 */
object DeviceClock {

  /** Param/field name for the device time. */
  const val DATE_TIME = "DateTime"

  /** Per-device timezone field. */
  const val SERVER_TZ = "ServerTZ"

  /** RTData type value for the time. */
  const val RTDATA_TYPE_TIME = "time"

  /**
   * This is java.util.TimeZone, not the records TimeZone used by CommandBuilder.
   */
  private val GMT = TimeZone.getTimeZone("GMT")

  /** Encoded GMT timestamp for `now` — value of the `DateTime` field. */
  fun dateTime(nowMillis: Long): String =
    ZkOmniDateFormat.encodeFormat1(Date(nowMillis), GMT)

  /** `DateTime=<time>` parameter for setting the device clock. */
  fun setDateTimeParam(nowMillis: Long): String =
    "$DATE_TIME=${dateTime(nowMillis)}"

  /** Time response: `DateTime=<time>,ServerTZ=<machineTz>`. */
  fun rtDataTimeResponse(nowMillis: Long, machineTz: String): String =
    "$DATE_TIME=${dateTime(nowMillis)},$SERVER_TZ=$machineTz"
}
