package z9.drivers.zkteco.omni

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

/** The device's date encodings. */
object ZkOmniDateFormat {

    enum class DateFormatOption {
        /** DateFmtFunOn=1: seconds as [encodeFormat1] counts them. */
        FORMAT_1_SECONDS;

        fun encode(date: Date, timeZone: TimeZone): String = encodeFormat1(date, timeZone)
    }

    /**
     * DateFmtFunOn=1: `((year-2000)*12*31 + (month-1)*31 + (day-1))*86400 + h*3600 + m*60 + s`, the
     * date as seen in [timeZone]; 2015-10-16 16:45:00 gives 507573900.
     */
    fun encodeFormat1(date: Date, timeZone: TimeZone): String {
        val c = GregorianCalendar(timeZone)
        c.time = date
        val days = ((c[Calendar.YEAR] - 2000) * 12 + c[Calendar.MONTH]) * 31 + c[Calendar.DAY_OF_MONTH] - 1
        val seconds = c[Calendar.HOUR_OF_DAY] * 3600 + c[Calendar.MINUTE] * 60 + c[Calendar.SECOND]
        return (days * 86400L + seconds).toString()
    }
}
