/*
 * Checks how Domain2ZkOmni turns a Sched, a Hol and a BinaryFormat into device timezone, holiday
 * and wgformat records, and how it writes a UTC offset. A single converter set to GMT is shared by
 * all tests. holTypes maps holiday type unid 40 to slot 1 and unid 41 to slot 2, because a fresh
 * HolTypeSlotMap hands out 1, 2, 3 in order. That is why the type-41 interval below lands in
 * hol2Time1.
 */
package z9.drivers.zkteco.omni

import java.time.LocalDate
import java.util.TimeZone
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.evt.EvtDevRef
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedElement

/** Schedules, holidays, Wiegand formats and offsets as device records. */
class Domain2ZkOmniTest {

    private val d2z = Domain2ZkOmni(EvtDevRef(), TimeZone.getTimeZone("GMT"), "")
    /**
     * Unid 41 is the holiday type with a slot (slot 2). The holiday test later swaps in unid 99,
     * which has no slot.
     */
    private val holType = object : HolType() { override fun getUnid(): Int = 41 }
    private val holTypes = HolTypeSlotMap().apply { assignNextSlot(40); assignNextSlot(41) }

    @Test
    fun `offsets are signed HHMM`() {
        // The offset is given in milliseconds. -18000000 ms is -5 h, giving "-0500", and 19800000
        // ms is 5.5 h, giving "+0530". Zero still carries a plus sign.
        assertEquals("-0500", Domain2ZkOmni.formatTimeZoneOffset(-18000000))
        assertEquals("+0530", Domain2ZkOmni.formatTimeZoneOffset(19800000))
        assertEquals("+0000", Domain2ZkOmni.formatTimeZoneOffset(0))
    }

    @Test
    fun `schedule intervals become (startHHMM shl 16) + endHHMM per weekday and holiday type`() {
        // SchedElement start and stop are minutes after midnight. Day 1 is Monday and day 7 is
        // Sunday, since the element on days 1 and 7 fills monTime and sunTime.
        val sched = Sched()
        fun add(start: Int, stop: Int, vararg days: Int) =
            SchedElement(sched, start, stop).also { it.days += days.toList(); sched.elements += it }
        add(13 * 60, 1440, 1) // Monday afternoon, end clipped to 23:59
        // This interval applies on Monday, on Sunday and on holiday type 41, so it also fills
        // hol2Time1.
        add(8 * 60 + 30, 12 * 60, 1, 7).holTypes += holType
        val tz = d2z.toTimeZone(sched, 5, holTypes)
        assertEquals(5, tz.timezoneId)
        // The Monday intervals come out ordered by start, so 08:30-12:00 precedes 13:00-23:59 even
        // though it was added second. Packed, 08:30-12:00 is 830 * 65536 + 1200 = 54396080, and an
        // unused third interval is 0.
        assertEquals(listOf((830 shl 16) + 1200, (1300 shl 16) + 2359, 0), listOf(tz.monTime1, tz.monTime2, tz.monTime3))
        assertEquals((830 shl 16) + 1200, tz.sunTime1)
        // Slot 1 (holiday type unid 40) has no interval, so hol1Time1 is 0. Only the type-41 slot
        // carries the morning interval.
        assertEquals(listOf(0, (830 shl 16) + 1200, 0), listOf(tz.hol1Time1, tz.hol2Time1, tz.hol3Time1))
        assertEquals(0, tz.tueTime1)

        // The record holds three intervals per day, so a fourth Wednesday interval makes the
        // schedule unconvertable rather than dropping one.
        repeat(4) { add(it * 60, it * 60 + 30, 3) } // four intervals on Wednesday
        assertFailsWith<UnconvertableDomainObjectException> { d2z.toTimeZone(sched, 5, holTypes) }
    }

    @Test
    fun `a holiday gives one yyyyMMdd row per day in its type's slot`() {
        // The two-day holiday crosses the year end. Each day becomes its own row with a yyyyMMdd
        // integer and slot 2, the slot of type 41.
        val hol = Hol().apply { this.holType = this@Domain2ZkOmniTest.holType; startDate = LocalDate.of(2024, 12, 31); numDays = 2 }
        assertEquals(listOf(Holiday(20241231, 2), Holiday(20250101, 2)), d2z.toHolidays(hol, holTypes))
        hol.holType = object : HolType() { override fun getUnid(): Int = 99 }
        // A holiday whose type has no slot is skipped (SkipDomainObjectException), not treated as
        // unconvertable.
        assertFailsWith<SkipDomainObjectException> { d2z.toHolidays(hol, holTypes) }
    }

    @Test
    fun `wiegand 26 has even parity over the first half and odd over the second`() {
        // For W26, bit 0 and bit 25 are parity, bits 1-8 are facility and bits 9-24 are card.
        val f = BinaryFormat().apply { name = "W26"; numBits = 26; facilityStart = 1; facilityLength = 8; cardStart = 9; cardLength = 16 }
        val wg = d2z.toWGFormat(f, 3)
        assertEquals(3, wg.id)
        // The formats hold one character per bit: p for parity, f for facility and c for card.
        assertEquals("p" + "f".repeat(8) + "c".repeat(16) + "p", wg.cardFormat)
        // The 24 data bits split in half, so e marks the 12 bits under even parity and o the 12
        // bits under odd parity.
        assertEquals("p" + "e".repeat(12) + "o".repeat(12) + "p", wg.parityFormat)
        f.cardLength = 17 // runs into the trailing parity bit
        assertFailsWith<UnconvertableDomainObjectException> { d2z.toWGFormat(f, 3) }
    }
}
