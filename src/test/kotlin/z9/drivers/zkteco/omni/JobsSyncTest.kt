/*
 * Drives a device's side of the push sync over HTTP against a freshly seeded TestHost. Polls of
 * /iclock/getrequest fetch queued commands, posts to /iclock/devicecmd acknowledge them, and posts
 * to /iclock/querydata report device tables or options. Each test seeds the database in the start
 * callback. It then polls and acks, and checks the command lines, the sync state elements written
 * per object type and the events raised. In these tests the first poll yields GET OPTIONS with id
 * 1, so the sync batch after it starts at id 2. Acks must quote the ids and command words that
 * were polled.
 */
package z9.drivers.zkteco.omni

import java.math.BigInteger
import java.time.LocalDate
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.hibernate.Session
import org.junit.jupiter.api.Test
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioTechnology
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.CredHolderPrivBinding
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderType
import z9.om.dev.MultiCredDoorAccessRestriction
import z9.om.dev.MultiCredDoorAccessRestrictionElement
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.evt.EvtCode
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedElement
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

/** Command poll, command results and query data: the device's side of the sync. */
class JobsSyncTest {

    /**
     * Fingerprint bytes stored as the sample data; the batch must carry them Base64-encoded in the
     * templatev10 Template field.
     */
    private val template = byteArrayOf(1, 2, 3, 4, 5, 6)

    /**
     * Each test starts the host with one serial, so exactly one Door exists; single() throws if
     * there were none or several.
     */
    private fun door(s: Session) = s.createQuery("from Door", Door::class.java).list().single()

    /** A holder opening the door on [sched] (always when null) with one cred per card number. */
    private fun holder(s: Session, sched: Sched?, vararg cards: Long, type: CredHolderType? = null): CredHolder {
        // A null sched makes the privilege apply at all times. The door is its only device, so
        // clearing devs later takes the door away from the holder.
        val priv = Priv().apply { this.sched = sched; devs += door(s) }
        s.save(priv)
        val holder = CredHolder().apply { credHolderType = type }
        s.save(holder)
        s.save(CredHolderPrivBinding(holder, priv))
        // Creds are saved in card order, so the first card gets the lower unid; the first test
        // relies on that to pick the fingerprint's cred and to expect CardType 0 then 1.
        for (card in cards) s.save(Cred().apply { credHolder = holder; enabled = true; cardPin = CardPin(BigInteger.valueOf(card)) })
        return holder
    }

    /**
     * Returns the reply split into non-blank lines, one per queued command; an empty queue comes
     * back as the single line OK.
     */
    private fun poll(t: TestHost, sn: String): List<String> {
        val reply = t.get("/iclock/getrequest?SN=$sn")
        assertEquals(200, reply.status)
        return reply.body.lines().filter { it.isNotBlank() }
    }

    /** The device's acks of command lines `C:<id>:<command> ...`. */
    private fun ack(t: TestHost, sn: String, commands: List<String>, ret: Int = 0, extra: String = ""): Reply {
        // Each ack line quotes the id and the command word as the device echoes it. For example,
        // DATA UPDATE user acks as CMD=DATA, while GET OPTIONS, SET OPTIONS and CONTROL DEVICE
        // keep their second word. The !! fails the test on a line not starting with C:<id>:. extra
        // is appended after the last line, which is how an options body rides along with the GET
        // OPTIONS result.
        val body = commands.joinToString("\n") { line ->
            val (id, cmd) = Regex("""^C:(\d+):(\S+(?: OPTIONS| DEVICE)?)""").find(line)!!.destructured
            "ID=$id&Return=$ret&CMD=$cmd"
        } + extra
        return t.post("/iclock/devicecmd?SN=$sn", body)
    }

    /**
     * Drops the first tab-separated piece, the C:<id>:<command> head, and splits the rest on their
     * first '=', so a value containing a later '=' survives; a repeated key keeps its last value.
     */
    private fun fields(line: String) = line.split('\t').drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }

    /**
     * Only top-level state elements with a type, for this device's door, grouped by type; a type
     * with nothing synced is absent, so the lookup gives null.
     */
    private fun elements(t: TestHost, sn: String) = t.door(sn).unid.toString().let { dest ->
        t.tx { s ->
            s.createQuery("from SyncStateElement e where e.destinationId = :d and e.parentUnid is null and e.objType is not null",
                SyncStateElement::class.java).setParameter("d", dest).list().groupBy { it.objType }
        }
    }

    @Test
    fun `a poll sends one pending payload, then the sync changes as DATA UPDATE batches`() {
        var pin = 0
        TestHost.start("SN600") { s ->
            val sched = Sched().also { s.save(it) }
            val holType = HolType().also { s.save(it) }
            // One element from 8:00 to 17:00 given in minutes (480 and 1020), on days 1..5, which
            // the expected rows show as Monday to Friday; it also holds on the holiday type.
            SchedElement(sched, 8 * 60, 17 * 60).also { it.days += 1..5; it.holTypes += holType; s.save(it) }
            // A two-day holiday yields two holiday rows, 20301225 and 20301226, but one HOL sync
            // element whose tag lists both.
            s.save(Hol().apply { this.holType = holType; startDate = LocalDate.of(2030, 12, 25); numDays = 2 })
            // 26 bits with facility bits 1 to 8 and card bits 9 to 24; the expected CardFormat
            // spells that position by position as p, eight f, sixteen c, p.
            val w26 = BinaryFormat().apply { name = "W26"; numBits = 26; facilityStart = 1; facilityLength = 8; cardStart = 9; cardLength = 16 }
            s.save(w26)
            s.save(DataLayout().apply { dataFormat = w26; isEnabled = true })
            val holder = holder(s, sched, 0x1234, 0x5678)
            // The holder's unid becomes the device Pin in every row checked below.
            pin = holder.unid
            // The lowest unid is the cred of card 0x1234, which gets the fingerprint sample.
            val main = s.createQuery("from Cred order by unid", Cred::class.java).list().first()
            val sample = BioSample().apply { cred = main; enabled = true; technology = BioTechnology.FINGERPRINT
                aspect = BioAspect.FINGER_INDEX_RIGHT; format = BioSample.FORMAT_V10_TEMPLATE }
            s.save(sample)
            s.save(BioSampleData(sample).apply { bytes = template })
        }.use { t ->
            t.driver.getRequestAssemblyBudgetMs = 60_000 // one batch even on a slow machine
            // The first poll carries only the GET OPTIONS query with id 1, left unacknowledged
            // here; the sync batch comes on the next poll.
            assertTrue(poll(t, "SN600").single().startsWith("C:1:GET OPTIONS FirmVer,"))
            val batch = poll(t, "SN600")
            // Slot value the test expects: start hhmm in the upper 16 bits and end hhmm in the
            // lower, so 800 shl 16 + 1700 = 52428800 + 1700 = 52430500.
            val monday = (800 shl 16) + 1700
            // Expected rows in order, each with only the fields checked. Card numbers appear as
            // the hex digits of the value, so 0x1234 gives 1234. The userauthorize rows come as a
            // delete followed by an update.
            val expected = listOf(
                "DATA UPDATE wgformat" to mapOf("Id" to "1", "Name" to "W26", "CardFormat" to "p" + "f".repeat(8) + "c".repeat(16) + "p"),
                "DATA UPDATE holiday" to mapOf("Holiday" to "20301225", "HolidayType" to "1"),
                "DATA UPDATE holiday" to mapOf("Holiday" to "20301226", "HolidayType" to "1"),
                "DATA UPDATE timezone" to mapOf("TimezoneId" to "2", "MonTime1" to "$monday", "FriTime1" to "$monday",
                    "SatTime1" to "0", "Hol1Time1" to "$monday"),
                "DATA UPDATE user" to mapOf("Pin" to "$pin", "CardNo" to "1234"),
                "DATA UPDATE extuser" to mapOf("Pin" to "$pin"),
                "DATA DELETE userauthorize" to mapOf("Pin" to "$pin"),
                "DATA UPDATE userauthorize" to mapOf("Pin" to "$pin", "AuthorizeTimezoneId" to "2", "AuthorizeDoorId" to "1"),
                "DATA UPDATE mulcarduser" to mapOf("Pin" to "$pin", "CardNo" to "1234", "CardType" to "0"),
                "DATA UPDATE mulcarduser" to mapOf("Pin" to "$pin", "CardNo" to "5678", "CardType" to "1"),
                "DATA UPDATE templatev10" to mapOf("Pin" to "$pin", "FingerID" to "6", "Valid" to "1",
                    "Template" to Base64.getEncoder().encodeToString(template)),
            )
            // Ids must run consecutively from 2, right after the GET OPTIONS id, and the heads
            // must match exactly in number and order.
            assertEquals(expected.indices.map { "C:${it + 2}:${expected[it].first}" }, batch.map { it.substringBefore('\t') })
            // Only the keys named in each expectation are compared, so extra fields in a row do
            // not fail it; the raw line is the failure message.
            expected.zip(batch).forEach { (want, line) -> assertEquals(want.second, fields(line).filterKeys { it in want.second }, line) }

            // Acking the whole batch with Return=0 is what writes the sync state elements read
            // next.
            assertEquals(200, ack(t, "SN600", batch).status)
            val synced = elements(t, "SN600")
            // Remote tags record what the device now holds: WG:<format id>, TZ:<timezone id>,
            // MCU:<pin>:<card> per cred and FP:<pin>:<finger id> per template.
            assertEquals(listOf("WG:1"), synced[SyncObjType.DATA_FORMAT]!!.map { it.remoteTag })
            assertEquals(listOf("20301225:1,20301226:1"), synced[SyncObjType.HOL]!!.map { it.remoteTag })
            assertEquals(listOf("TZ:2"), synced[SyncObjType.SCHED]!!.map { it.remoteTag })
            assertEquals(listOf("MCU:$pin:1234", "MCU:$pin:5678"), synced[SyncObjType.CRED]!!.map { it.remoteTag })
            assertEquals(listOf("FP:$pin:6"), synced[SyncObjType.BIO_SAMPLE_DATA]!!.map { it.remoteTag })
            // With everything acked nothing is pending, and the raw body is exactly OK.
            assertEquals("OK", t.get("/iclock/getrequest?SN=SN600").body)
        }
    }

    @Test
    fun `a holder whose privilege no longer opens the door is revoked on the next poll`() {
        var pin = 0
        TestHost.start("SN650") { s -> pin = holder(s, null, 0x42).unid }.use { t ->
            poll(t, "SN650")
            ack(t, "SN650", poll(t, "SN650"))
            // Clearing every privilege's devices takes the door away without deleting the holder
            // or its creds.
            t.tx { s -> s.createQuery("from Priv", Priv::class.java).list().forEach { it.devs.clear() } }
            val deletes = poll(t, "SN650")
            // Other rows may come before or after; the test only needs a user delete for this pin.
            assertTrue(deletes.any { it.contains(":DATA DELETE user\t") && fields(it)["Pin"] == "$pin" }, deletes.toString())
        }
    }

    @Test
    fun `an options result queues set options, clock, multi-card and first-card, and the acks report the door mode`() {
        var pin = 0
        TestHost.start("SN700") { s ->
            val type = CredHolderType().also { s.save(it) }
            // A single holder-type element in a multi-cred restriction on the door, plus a default
            // mode with first-cred unlock, is what produces the multimcard and firstcard rows
            // later.
            val restriction = MultiCredDoorAccessRestriction().also { it.elements += MultiCredDoorAccessRestrictionElement(type); s.save(it) }
            door(s).doorConfig.apply { multiCredDoorAccessRestriction = restriction; defaultDoorMode = DoorMode().apply { firstCredUnlock = true } }
            pin = holder(s, null, 0x42, type = type).unid
        }.use { t ->
            val getOptions = poll(t, "SN700")
            assertEquals(200, ack(t, "SN700", poll(t, "SN700")).status)
            assertEquals(listOf("MCU:$pin:42"), elements(t, "SN700")[SyncObjType.CRED]!!.map { it.remoteTag })

            // The device reports multi-card and first-card off and Door1VerifyType=4, which the
            // queued SET OPTIONS below changes.
            val options = "~SerialNumber=SN700,FirmVer=ZAM180-NF-Ver1.0.9,MachineTZFunOn=1,DateFmtFunOn=1,Door1InTimeAPB=0," +
                "Door1MultiCardOpenDoor=0,Door1FirstCardOpenDoor=0,Door1VerifyType=4,NewVFStyles=0,MulCardUserFunOn=1"
            // The GET OPTIONS ack with the options body appended is answered with the ack line
            // alone.
            assertEquals(Reply(200, "ID=1&Return=0&CMD=GET OPTIONS"), ack(t, "SN700", getOptions, extra = "\n" + options))
            // Reading the options alone reports no door mode.
            assertEquals(emptyList(), t.events(EvtCode.DOOR_MODE_ACCESS_CONTROLLED))
            // Polls until OK, capped at nine so a queue that never empties cannot loop forever;
            // each poll is expected to hold one payload, six in all.
            val payloads = generateSequence { poll(t, "SN700") }.takeWhile { it != listOf("OK") }.take(9).toList()
            assertEquals(6, payloads.size, payloads.toString())
            // Keys of the SET OPTIONS line; the two checked as absent are ones the device already
            // reported as MulCardUserFunOn=1 and Door1InTimeAPB=0.
            val setOptions = payloads[0].single().substringAfter("SET OPTIONS ").split(',').toSet()
            assertTrue(setOptions.containsAll(listOf("Door1MultiCardOpenDoor=1", "Door1FirstCardOpenDoor=1", "Door1VerifyType=0")), "$setOptions")
            assertTrue(setOptions.none { it.startsWith("MulCardUserFunOn") || it.startsWith("Door1InTimeAPB") }, "$setOptions")
            // The clock is set in the second payload.
            assertTrue(payloads[1].single().contains(":SET OPTIONS DateTime="), payloads[1].toString())
            // Static state NONE from an unknown state: close the lock, release a lockdown.
            assertEquals(listOf("CONTROL DEVICE 01010100", "CONTROL DEVICE 06010000"), payloads.subList(2, 4).map { it.single().substringAfter(':').substringAfter(':') })
            // Multi-card and first-card tables are each cleared before their update, each pair in
            // one poll.
            assertEquals(listOf("DATA DELETE multimcard", "DATA UPDATE multimcard", "DATA DELETE firstcard", "DATA UPDATE firstcard"),
                (payloads[4] + payloads[5]).map { it.substringAfter(':').substringAfter(':').substringBefore('\t') })
            // The restriction's single element appears as Group1=1.
            assertEquals("1", fields(payloads[4][1])["Group1"])
            // The first-card row carries the only holder's pin.
            assertEquals("$pin", fields(payloads[5][1])["Pin"])

            // The mode is reported once the SET OPTIONS and both CONTROL DEVICE are acknowledged.
            assertEquals(200, ack(t, "SN700", payloads[0] + payloads[1] + payloads[2]).status)
            // Three of the four payloads are acknowledged, and still no door-mode event.
            assertEquals(emptyList(), t.events(EvtCode.DOOR_MODE_ACCESS_CONTROLLED))
            // The greedy regex keeps CONTROL DEVICE and drops the argument after the last space,
            // building the exact ack line the reply must echo.
            assertEquals(Reply(200, payloads[3].single().replace(Regex("C:(\\d+):(.*) .*"), "ID=$1&Return=0&CMD=$2")), ack(t, "SN700", payloads[3]))
            // Acking the second CONTROL DEVICE raises exactly one door-mode event.
            assertEquals(1, t.events(EvtCode.DOOR_MODE_ACCESS_CONTROLLED).size)
            val doorUnid = t.door("SN700").unid
            // The FirmVer from the options body ends up as the door's software-version aspect row.
            val version = t.tx { s -> s.createQuery("select r.value from DevAspectStateRow r where r.devUnid = :d and r.aspect like '%SOFTWARE_VERSION%'")
                .setParameter("d", doorUnid).list() }
            assertEquals(listOf<Any?>("ZAM180-NF-Ver1.0.9"), version)
        }
    }

    @Test
    fun `a change rejected three times is parked with an event, and upgrade results give events`() {
        // One schedule element, day 1, minutes 0 to 60, so the batch is a single timezone update.
        TestHost.start("SN710") { s -> Sched().also { s.save(it); s.save(SchedElement(it, 0, 60).apply { days += 1 }) } }.use { t ->
            poll(t, "SN710")
            // After each rejection the same update is queued again under the next id: 2, 3, 4.
            repeat(3) { n ->
                val update = poll(t, "SN710")
                assertEquals(listOf("C:${n + 2}:DATA UPDATE timezone"), update.map { it.substringBefore('\t') })
                // The reply echoes the ack with CMD=DATA even though -1004 is not 0.
                assertEquals(Reply(200, "ID=${n + 2}&Return=-1004&CMD=DATA"), ack(t, "SN710", update, ret = -1004))
                // n / 2 is 0, 0, 1, so the EXTERNAL event appears only after the third rejection.
                assertEquals(n / 2, t.events(EvtCode.EXTERNAL).size)
            }
            // Parked: the update is not queued again and no SCHED element is recorded.
            assertEquals(listOf("OK"), poll(t, "SN710"))
            assertEquals(null, elements(t, "SN710")[SyncObjType.SCHED])

            // Upgrade results are posted with ids 90 and 91, which were never polled.
            val reply = t.post("/iclock/devicecmd?SN=SN710", "ID=90&Return=0&CMD=UPGRADE\nID=91&Return=-1&CMD=UPGRADE")
            // Each result line is echoed, joined by three CRLFs.
            assertEquals(Reply(200, "ID=90&Return=0&CMD=UPGRADE\r\n\r\n\r\nID=91&Return=-1&CMD=UPGRADE"), reply)
            assertEquals(1, t.events(EvtCode.SOFTWARE_UPDATE).size)
            // The two upgrade results add one SOFTWARE_UPDATE event and raise the EXTERNAL count
            // from 1 to 2.
            assertEquals(2, t.events(EvtCode.EXTERNAL).size)
        }
    }

    @Test
    fun `a user query removes the users this driver pushed that lost the door, and other bodies are options`() {
        var pin = 0
        TestHost.start("SN800") { s -> pin = holder(s, null, 0x99).unid }.use { t ->
            poll(t, "SN800")
            ack(t, "SN800", poll(t, "SN800"))
            // Removing every binding makes the holder lose the door while the device still lists
            // its pin.
            t.tx { s -> s.createQuery("delete from CredHolderPrivBinding").executeUpdate() }
            // Two device rows: the holder's pin, pushed earlier, and pin 4242, which this driver
            // never pushed.
            val rows = "user uid=1\tcardno=99\tpin=$pin\tpassword=\tgroup=0\r\nuser uid=2\tcardno=\tpin=4242\tgroup=0\r\n"
            // The reply counts the rows received.
            assertEquals(Reply(200, "user=2"), t.post("/iclock/querydata?SN=SN800&type=tabledata&tablename=user&packcnt=1&packidx=1", rows))
            val deletes = poll(t, "SN800")
            val tables = deletes.map { it.substringAfter(':').substringAfter(':').substringBefore('\t') }
            // Only the holder's pin gets deletes, the user row first and its three side tables
            // last; 4242 is left on the device.
            assertEquals(listOf("DATA DELETE user", "DATA DELETE templatev10"), tables.take(2))
            assertEquals(listOf("DATA DELETE extuser", "DATA DELETE userauthorize", "DATA DELETE mulcarduser"), tables.takeLast(3))
            assertTrue(deletes.all { fields(it)["Pin"] == "$pin" }, deletes.toString())

            // A querydata post without type=tabledata is read as an options body, answered OK and
            // followed by a SET OPTIONS.
            assertEquals(Reply(200, "OK"), t.post("/iclock/querydata?SN=SN800", "Door1VerifyType=4,NewVFStyles=0,Door1InTimeAPB=0"))
            assertTrue(poll(t, "SN800").single().contains(":SET OPTIONS "))
        }
    }

    @Test
    fun `poll, ack and query refuse a missing SN, an unknown serial and an unparsable ack`() {
        TestHost.start("SN900").use { t ->
            for (path in listOf("getrequest", "devicecmd", "querydata")) {
                // Each endpoint is tried without SN and then with an unknown serial; only the poll
                // uses GET.
                val noSn = if (path == "getrequest") t.get("/iclock/$path") else t.post("/iclock/$path", "ID=1&Return=0&CMD=DATA")
                assertEquals(400, noSn.status, path)
                val unknown = if (path == "getrequest") t.get("/iclock/$path?SN=NOPE") else t.post("/iclock/$path?SN=NOPE", "ID=1&Return=0&CMD=DATA")
                assertEquals(Reply(400, "registry=error\nError=Device not found"), unknown, path)
            }
            // Three unknown-serial requests raise a single UNKNOWN_DOOR_REJECTED event.
            assertEquals(1, t.events(EvtCode.UNKNOWN_DOOR_REJECTED).size)
            // A known serial with a non-numeric ID is refused as an unparsable body.
            assertEquals(Reply(400, "Invalid body"), t.post("/iclock/devicecmd?SN=SN900", "ID=x&Return=0&CMD=DATA"))
        }
    }
}
