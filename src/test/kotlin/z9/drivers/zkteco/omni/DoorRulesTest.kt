/*
 * Covers the small door-state objects the driver keeps per device. Most are fed command ids the
 * caller hands out and acks carrying a device return value, where 0 counts as success and a
 * negative value as failure. Slot maps translate unids to device slots and remote tags.
 * DoorVerifyType turns a DoorMode into an old- or new-style verify type code and compares codes.
 * DoorStaticState and DoorStaticStateTracker plan and follow the lock, unlock and lockdown
 * commands. DoorModeConfirmation and ExpectedDeviceEvents match acks and device events back to the
 * commands that caused them.
 */
package z9.drivers.zkteco.omni

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.zkteco.omni.DoorStaticState.Companion.CLOSE
import z9.drivers.zkteco.omni.DoorStaticState.Companion.HOLD_OPEN
import z9.drivers.zkteco.omni.DoorStaticState.Companion.LOCKDOWN
import z9.drivers.zkteco.omni.DoorStaticState.Companion.LOCKDOWN_RELEASE
import z9.drivers.zkteco.omni.om.records.EventCode
import z9.om.cred.bio.BioTechnology
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.sync.SyncObjType

/** Slot maps, verify types, rejection parking, static state and door mode confirmation. */
class DoorRulesTest {

    /**
     * Every flag defaults to false, so each case sets only the factors it names.
     */
    private fun mode(card: Boolean = false, bio: Boolean = false, pin: Boolean = false, cardAndPin: Boolean = false,
                     cardAndBio: Boolean = false, locked: Boolean = false, unlocked: Boolean = false) = DoorMode().apply {
        isCardOnly = card; isBioOnly = bio; isUniquePin = pin; isCardAndPin = cardAndPin; isCardAndBio = cardAndBio
        isStaticLocked = locked; isStaticUnlocked = unlocked
    }

    @Test
    fun `slot maps hand out the lowest free slot and read back only their own tags`() {
        val tz = TimezoneSlotMap()
        assertEquals(2, tz.assignNextSlot(100)) // slot 1 is the device's default timezone
        // Asking again for the same unid returns its existing slot.
        assertEquals(2, tz.assignNextSlot(100))
        assertEquals(3, tz.assignNextSlot(101))
        assertEquals("TZ:3", tz.createRemoteTag(3))
        assertEquals(3, tz.parseRemoteTag("TZ:3"))
        // Each of these tags yields null: null, slot 1 (the default), slot 51 (past the range), a
        // non-number, and a tag made by the holiday type map.
        for (tag in listOf(null, "TZ:1", "TZ:51", "TZ:x", HolTypeSlotMap().createRemoteTag(2)))
            assertNull(tz.parseRemoteTag(tag), tag)

        // a slot read back from the device wins over the unid holding it
        tz.assignSlot(2, 200)
        // assignSlot(2, 200) evicts unid 100 from slot 2. Unid 100 then gets the lowest free slot,
        // 4, since 101 holds 3.
        assertNull(tz.getSlot(100))
        assertEquals(4, tz.assignNextSlot(100))
        // Removing unid 200 frees slot 2, which becomes the lowest free slot again.
        tz.removeSchedule(200)
        assertEquals(2, tz.assignNextSlot(300))

        val ht = HolTypeSlotMap()
        // Holiday type slots start at 1, and only three exist, matching hol1 to hol3 in the
        // timezone record.
        assertEquals(listOf(1, 2, 3), listOf(1, 2, 3).map { ht.assignNextSlot(it) })
        assertFailsWith<MaxHolTypeSlotException> { ht.assignNextSlot(4) }
    }

    @Test
    fun `verify style is new when NewVFStyles is non-zero or the reported code is past 255`() {
        // The first argument is the device's NewVFStyles and the second a reported verify type.
        // Any non-zero styles string means new style, and "0" means old style even for 1537. With
        // no styles string, only a code above 255 means new style.
        assertTrue(DoorVerifyType.isNewStyle("10000000001", "6"))
        assertTrue(DoorVerifyType.isNewStyle("1025", null))
        assertFalse(DoorVerifyType.isNewStyle("0", "1537"))
        assertTrue(DoorVerifyType.isNewStyle(null, "1537"))
        assertFalse(DoorVerifyType.isNewStyle(null, "6"))
    }

    @Test
    fun `old style verify types`() {
        val fp = BioTechnology.FINGERPRINT
        // These cases fix the old-style codes: card 4, PIN 3, fingerprint 1, face 15, card-or-PIN
        // 7, card-or-fingerprint 6, fingerprint-or-PIN 5, any of the three 0, card-and-PIN 11 and
        // card-and-fingerprint 10.
        fun old(m: DoorMode, bio: BioTechnology? = fp) = DoorVerifyType.toVerifyType(m, false, null, bio)
        assertEquals("4", old(mode(card = true)))
        assertEquals("3", old(mode(pin = true)))
        assertEquals("1", old(mode(bio = true)))
        assertEquals("15", old(mode(bio = true), null)) // no technology means face
        assertEquals("7", old(mode(card = true, pin = true)))
        assertEquals("6", old(mode(card = true, bio = true)))
        // Card-or-bio has a code only for fingerprint. With face there is none, so the result is
        // null.
        assertNull(old(mode(card = true, bio = true), BioTechnology.FACE))
        assertEquals("5", old(mode(bio = true, pin = true)))
        assertEquals("0", old(mode(card = true, bio = true, pin = true)))
        assertEquals("11", old(mode(cardAndPin = true)))
        assertEquals("10", old(mode(cardAndBio = true)))
        // an AND already covered by an alternative taking one of its factors
        assertEquals("4", old(mode(card = true, cardAndPin = true)))
        // not expressible: a static mode, an alternative beside an uncovered AND, two ANDs
        assertNull(old(mode(locked = true)))
        assertNull(old(mode(bio = true, cardAndPin = true)))
        assertNull(old(mode(cardAndPin = true, cardAndBio = true)))
    }

    @Test
    fun `new style verify types are factor bits with bit 0 for AND, limited to the device's styles`() {
        // In new style, card is bit 10, fingerprint bit 4 and PIN bit 9, and bit 0 turns the
        // factors from any-of into all-of. For example, card and PIN gives 1 + 1024 + 512 = 1537.
        fun new(m: DoorMode, styles: String? = null) = DoorVerifyType.toVerifyType(m, true, styles, BioTechnology.FINGERPRINT)
        assertEquals("${1 shl 10}", new(mode(card = true)))
        assertEquals("${(1 shl 10) or (1 shl 4) or (1 shl 9)}", new(mode(card = true, bio = true, pin = true)))
        assertEquals("${1 or (1 shl 10) or (1 shl 9)}", new(mode(cardAndPin = true)))
        assertEquals("${1 or (1 shl 10) or (1 shl 4)}", new(mode(cardAndBio = true)))
        // The styles string limits which codes may be sent. With it, a bio-only mode on a
        // card-only device yields null, while card-and-PIN passes "11000000000".
        assertNull(new(mode(bio = true), "10000000000")) // card only device
        assertEquals("${1 or (1 shl 10) or (1 shl 9)}", new(mode(cardAndPin = true), "11000000000"))
        // A technology without a factor bit yields null.
        assertNull(DoorVerifyType.toVerifyType(mode(bio = true), true, null, BioTechnology.INNO_LITE_SR_CAMERA))

        // matches trims whitespace. A null reported value never matches.
        assertTrue(DoorVerifyType.matches(" 11 ", "11", false))
        assertFalse(DoorVerifyType.matches("1025", "1024", false))
        // In new style, 1025 (card plus the AND bit) matches 1024 (card alone), yet 1536 and 1537
        // differ. With two factors, the AND bit decides between either factor and both.
        assertTrue(DoorVerifyType.matches("1025", "1024", true))
        assertFalse(DoorVerifyType.matches("1536", "1537", true))
        assertFalse(DoorVerifyType.matches(null, "4", false))
    }

    @Test
    fun `rejections park an object version after the limit and a new version starts over`() {
        // DoorState keeps rejection counts per sync object type, object unid and version.
        val state = DoorState(object : Door() { override fun getUnid(): Int = 77 })
        val cred = SyncObjType.CRED
        // With a limit of 3, only the third rejection of version 1 of object 5 returns true, the
        // moment it gets parked.
        assertEquals(listOf(false, false, true), (1..3).map { state.noteRejection(cred, 5, 1, -1002, 3) })
        assertTrue(state.isParkedForRejection(cred, 5, 1))
        // Once parked, further rejections return false, so the parking is reported once.
        assertFalse(state.noteRejection(cred, 5, 1, -1002, 3)) // parked once only
        // Parking matches only the same type, unid and version.
        assertFalse(state.isParkedForRejection(cred, 5, 2))
        assertFalse(state.isParkedForRejection(cred, 6, 1))
        assertFalse(state.isParkedForRejection(SyncObjType.CRED_HOLDER, 5, 1))

        // A rejection of a new version restarts the count at one and unparks the older version.
        assertFalse(state.noteRejection(cred, 5, 2, -1002, 3))
        assertFalse(state.isParkedForRejection(cred, 5, 1))
        // Version 2 reaches the limit on its third rejection.
        assertEquals(listOf(false, true), (1..2).map { state.noteRejection(cred, 5, 2, -1002, 3) })
        // clearRejection removes the parking of every version of the object.
        state.clearRejection(cred, 5)
        assertFalse(state.isParkedForRejection(cred, 5, 2))
    }

    @Test
    fun `static state transitions send only the steps the known state needs`() {
        // Only the static locked and unlocked flags give LOCKED or UNLOCKED. Any other mode gives
        // NONE.
        assertEquals(DoorStaticState.LOCKED, DoorStaticState.of(mode(locked = true)))
        assertEquals(DoorStaticState.UNLOCKED, DoorStaticState.of(mode(unlocked = true)))
        assertEquals(DoorStaticState.NONE, DoorStaticState.of(mode(card = true)))
        // HOLD_OPEN and CLOSE cause the device to log a remote unlock or lock event. LOCKDOWN has
        // no such event to expect.
        assertEquals(EventCode.REMOTE_UNLOCK.code, DoorStaticState.deviceEventFor(HOLD_OPEN))
        assertEquals(EventCode.REMOTE_LOCK.code, DoorStaticState.deviceEventFor(CLOSE))
        assertNull(DoorStaticState.deviceEventFor(LOCKDOWN))

        fun t(from: DoorStaticState?, to: DoorStaticState) = DoorStaticState.transition(from, to)
        // From an unknown (null) state, every step that forces the target is sent. From a known
        // state, only the difference is sent, so NONE to UNLOCKED needs only HOLD_OPEN.
        assertEquals(listOf(CLOSE, LOCKDOWN_RELEASE), t(null, DoorStaticState.NONE))
        assertEquals(listOf(LOCKDOWN_RELEASE, HOLD_OPEN), t(null, DoorStaticState.UNLOCKED))
        assertEquals(listOf(CLOSE, LOCKDOWN), t(null, DoorStaticState.LOCKED))
        assertEquals(listOf(HOLD_OPEN), t(DoorStaticState.NONE, DoorStaticState.UNLOCKED))
        assertEquals(listOf(CLOSE, LOCKDOWN), t(DoorStaticState.UNLOCKED, DoorStaticState.LOCKED))
        assertEquals(listOf(LOCKDOWN_RELEASE), t(DoorStaticState.LOCKED, DoorStaticState.NONE))
    }

    @Test
    fun `static state tracker applies a target on its last ack and forgets the state on a refusal`() {
        val tracker = DoorStaticStateTracker()
        var id = 10
        // Each send takes the next queued step and gives it a fresh id from the counter.
        fun send() = tracker.next { id++ }!!
        assertEquals(listOf(LOCKDOWN_RELEASE, HOLD_OPEN), tracker.reconcile(DoorStaticState.UNLOCKED))
        // Only the final step of a plan has last set, and the target becomes applied only when
        // that step is acked.
        assertEquals(listOf(Triple(10, LOCKDOWN_RELEASE, false), Triple(11, HOLD_OPEN, true)),
            listOf(send(), send()).map { Triple(it.commandId, it.param, it.last) })
        // The id supplier is called only when a step is queued.
        assertNull(tracker.next { error("no command id is taken when nothing is queued") })
        // An ack for an unknown id is ignored, and an ack for a step that is not last leaves
        // applied unchanged.
        tracker.onAck(99, 0)
        tracker.onAck(10, 0)
        assertNull(tracker.applied)
        tracker.onAck(11, 0)
        assertEquals(DoorStaticState.UNLOCKED, tracker.applied)
        // Reconciling to the state already applied queues nothing.
        assertEquals(emptyList(), tracker.reconcile(DoorStaticState.UNLOCKED))

        assertEquals(listOf(CLOSE, LOCKDOWN), tracker.reconcile(DoorStaticState.LOCKED))
        // CLOSE goes out and stays unacknowledged.
        send()
        // with a command unacknowledged the state is not known; the new target replaces the queue
        assertEquals(listOf(CLOSE, LOCKDOWN_RELEASE), tracker.reconcile(DoorStaticState.NONE))
        val close = send()
        assertEquals(CLOSE, close.param)
        // Sending a step does not change applied. It stays UNLOCKED until an ack arrives.
        assertEquals(DoorStaticState.UNLOCKED, tracker.applied)
        // A refusal makes the state unknown and empties the queue, so next returns null.
        tracker.onAck(close.commandId, -1)
        assertNull(tracker.applied)
        assertNull(tracker.next { id++ })

        assertEquals(listOf(CLOSE, LOCKDOWN), tracker.reconcile(DoorStaticState.LOCKED))
        repeat(2) { tracker.onAck(send().commandId, 0) }
        assertEquals(DoorStaticState.LOCKED, tracker.applied)
        // Only while LOCKED is applied does lockdownCancelledElsewhere return true. It then
        // forgets the state, so a second call returns false.
        assertTrue(tracker.lockdownCancelledElsewhere())
        assertNull(tracker.applied)
        assertFalse(tracker.lockdownCancelledElsewhere())
    }

    @Test
    fun `a door mode is confirmed once every awaited command succeeded, refused on the first failure`() {
        val c = DoorModeConfirmation()
        val m = mode(card = true, locked = true)
        // The second and third arguments choose whether the options ack and the static state acks
        // must be awaited.
        assertEquals(m, c.expect(m, false, false)) // the device already holds it

        // Awaiting both means a null (pending) outcome until every awaited ack succeeds.
        assertNull(c.expect(m, true, true))
        c.setOptionsSent(5)
        c.staticStateSent(6, false)
        assertNull(c.onAck(5, 0))
        assertNull(c.onAck(6, 0)) // the last static state command is not sent yet
        c.staticStateSent(7, true)
        // Acks for ids that were never sent are ignored.
        assertNull(c.onAck(99, 0))
        // The last static state command succeeded after the options ack, so the mode is confirmed.
        assertEquals(m, assertIs<DoorModeConfirmation.Outcome.Confirmed>(c.onAck(7, 0)).doorMode)
        // After an outcome, further acks for the same id yield nothing.
        assertNull(c.onAck(7, 0))

        assertNull(c.expect(m, false, true))
        c.setOptionsSent(8) // not awaited
        // An options command that is not awaited cannot refuse the mode, even with a failing
        // return value.
        assertNull(c.onAck(8, -1))
        c.staticStateSent(9, true)
        // The first failing awaited ack refuses the mode and reports the mode, the command type
        // and the device's return value.
        val refused = assertIs<DoorModeConfirmation.Outcome.Refused>(c.onAck(9, -1002))
        assertEquals(listOf<Any>(m, "CONTROL DEVICE", -1002), listOf(refused.doorMode, refused.commandType, refused.returnValue))
        assertNull(c.onAck(9, 0))
    }

    @Test
    fun `expected device events are used up once, lapse, and go with their refused command`() {
        val e = ExpectedDeviceEvents()
        // The arguments are event code, command id and the time in ms. Two expectations of event 8
        // let two event-8 records be consumed, and a third is not.
        e.expect(8, 10, 0)
        e.expect(8, 11, 1000)
        assertFalse(e.consume(9, "", 1000))
        assertTrue(e.consume(8, "", 1000))
        assertTrue(e.consume(8, "", 1000))
        assertFalse(e.consume(8, "", 1000))
        e.expect(8, 12, 0)
        // An expectation made at time 0 has lapsed once the time passes EXPIRY_MS.
        assertFalse(e.consume(8, "", ExpectedDeviceEvents.EXPIRY_MS + 1))
        e.expect(9, 13, 0)
        // Withdrawing command 13 drops its expectation, so the event 9 that follows is not
        // consumed.
        e.withdraw(13)
        assertFalse(e.consume(9, "", 0))
    }
}
