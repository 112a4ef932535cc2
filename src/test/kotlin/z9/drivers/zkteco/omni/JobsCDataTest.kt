/*
 * Posts device push bodies to /iclock/cdata through TestHost and checks what the driver stored:
 * events, door aspect rows, bio samples and sync elements. Each test starts a host for its own
 * serial numbers and closes it with use. Replies are compared as status and body. An rtlog post
 * with no SN gets 400, an unknown SN gets 503, and a table GET is answered 200 for any SN.
 */
package z9.drivers.zkteco.omni

import java.math.BigInteger
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import z9.db.DevAspectStateRow
import z9.drivers.zkteco.omni.om.records.EventCode
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.credholder.CredHolder
import z9.om.evt.EvtCode
import z9.om.sync.SyncStateElement

class JobsCDataTest {

    /**
     * The keys here are lower case, unlike the capitalized wire names RecordSerializer writes, and
     * the post is still accepted.
     */
    private fun rtlog(event: Int, pin: Int, card: String) =
        "time=2024-05-01 10:00:00\tpin=$pin\tcardno=$card\tsitecode=0\tlinkid=0\teventaddr=1\tevent=$event\tinoutstatus=0\tverifytype=4\tindex=$event"

    @Test
    fun `rtlog saves events, consumes the driver's own command records, refuses malformed ones`() {
        TestHost.start("SN900").use { t ->
            val path = "/iclock/cdata?SN=SN900&table=rtlog"
            val door = t.door("SN900")
            // A normal punch becomes a granted event and an unregistered card a denied event. The
            // event data starts with the device event name and carries the pin and card.
            assertEquals(Reply(200, "OK"), t.post(path, rtlog(EventCode.NORMAL_PUNCH_OPEN.code, 5, "123")))
            assertEquals(Reply(200, "OK"), t.post(path, rtlog(EventCode.UNREGISTERED_CARD.code, 0, "456")))
            val granted = t.events(EvtCode.DOOR_ACCESS_GRANTED).single()
            assertEquals(door.unid, granted.devUnid)
            val data = granted.data.orEmpty()
            assertTrue(data.startsWith("NORMAL_PUNCH_OPEN") && "pin=5" in data && "card=123" in data, data)
            assertTrue(t.events(EvtCode.DOOR_ACCESS_DENIED).single().data.orEmpty().startsWith("UNREGISTERED_CARD"))

            // A CONTROL DEVICE lock the driver sent makes the device log REMOTE_LOCK: that record is used up once.
            val store = t.driver.doorStatesBackingStore
            // The expectation is written into the stored door state and saved with update, so the
            // rtlog handler sees it.
            store[door.unid]!!.also { it.expectedDeviceEvents.expect(EventCode.REMOTE_LOCK.code, 7, System.currentTimeMillis()); store.update(it) }
            val remoteLock = { t.events(EvtCode.EXTERNAL).filter { it.data.orEmpty().startsWith("REMOTE_LOCK") } }
            assertEquals(Reply(200, "OK"), t.post(path, rtlog(EventCode.REMOTE_LOCK.code, 0, "")))
            // The first REMOTE_LOCK matches the expectation and raises no EXTERNAL event. The
            // second finds none left and raises one.
            assertEquals(0, remoteLock().size)
            assertEquals(Reply(200, "OK"), t.post(path, rtlog(EventCode.REMOTE_LOCK.code, 0, "")))
            assertEquals(1, remoteLock().size)

            // None of the refused posts below may add an event.
            val before = t.events().size
            // A non-numeric event code and a missing event code are both refused with 400.
            assertEquals(400, t.post(path, "time=2024-05-01 10:00:00\tevent=abc").status)
            assertEquals(400, t.post(path, "time=2024-05-01 10:00:00\tpin=5").status) // no event code
            // A post without SN gets 400, and one with a serial the host does not know gets 503.
            assertEquals(400, t.post("/iclock/cdata?table=rtlog", rtlog(0, 5, "1")).status)
            assertEquals(503, t.post("/iclock/cdata?SN=NOPE&table=rtlog", rtlog(0, 5, "1")).status)
            assertEquals(before, t.events().size)
        }
    }

    @Test
    fun `rtstate writes the door's alarm, open and lock aspects`() {
        TestHost.start("SN1000").use { t ->
            val path = "/iclock/cdata?SN=SN1000&table=rtstate"
            // alarm byte 0 = 0xB5: forced 01, duress PIN 04, held 10, mains power failure 20, reader tamper 80
            val body = "time=2024-05-01 10:00:00\tsensor=01\trelay=00\talarm=B500000000000000\tdoor=01"
            assertEquals(Reply(200, "OK"), t.post(path, body))
            val unid = t.door("SN1000").unid
            val rows = { t.tx { s -> s.createQuery("from DevAspectStateRow where devUnid = :d", DevAspectStateRow::class.java)
                .setParameter("d", unid).list().associate { it.aspect to it.value } } }
            // Besides the alarm bits, sensor=01 sets DOOR_OPEN active and relay=00 leaves
            // DOOR_UNLOCKED inactive.
            val expected = mapOf("DOOR_FORCED" to "ACTIVE", "DOOR_HELD" to "ACTIVE", "TAMPER" to "NORMAL",
                "POWER" to "OFF_PRIMARY_POWER", "BATTERY" to "BATTERY_OK", "SECONDARY_TAMPER" to "TAMPER",
                "EXTERNAL_0" to "Duress PIN", "DOOR_OPEN" to "ACTIVE", "DOOR_UNLOCKED" to "INACTIVE")
            val written = rows()
            expected.forEach { (aspect, value) -> assertEquals(value, written[aspect], aspect) }

            // A body with a field lacking '=' is refused with 400 and leaves the written rows
            // unchanged.
            assertEquals(400, t.post(path, "sensor=00\tgarbage").status)
            assertEquals(written, rows())
        }
    }

    @Test
    fun `biometric uploads are stored on the pin's cred and marked synced`() {
        // The start lambda saves a holder with no cred and a holder with a card cred before any
        // request is made.
        var credless = 0
        var carded = 0
        var card = 0
        TestHost.start("SN1100") { s ->
            credless = CredHolder().also { s.save(it) }.unid
            val holder = CredHolder().also { s.save(it) }
            carded = holder.unid
            card = Cred().apply { credHolder = holder; enabled = true; cardPin = CardPin(BigInteger.valueOf(0x4321)) }
                .also { s.save(it) }.unid
        }.use { t ->
            val cdata = "/iclock/cdata?SN=SN1100&table=tabledata&tablename="
            // The third row's pin 987654 belongs to no holder, so only two rows are counted.
            // Valid=3 on finger 1 marks it as duress.
            val fp = "templatev10 pin=$credless\tfingerid=6\tsize=4\tvalid=1\ttemplate=AQIDBA==\n" +
                "templatev10 pin=$credless\tfingerid=1\tsize=4\tvalid=3\ttemplate=BQYHCA==\n" +
                "templatev10 pin=987654\tfingerid=2\tsize=4\tvalid=1\ttemplate=AQIDBA==\n"
            assertEquals(Reply(200, "templatev10=2"), t.post(cdata + "templatev10", fp))
            // iris (type 4) stays on the card cred; a face photo (type 9) goes to the holder's bio cred
            val photos = "biophoto pin=$carded\ttype=4\tsize=3\tcontent=CQkJ\r\nbiophoto pin=$carded\ttype=9\tsize=3\tcontent=CAgI\r\n"
            assertEquals(Reply(200, "biophoto=2"), t.post(cdata + "biophoto", photos))
            // biodata face templates are counted but not stored while faces go as photos (the default mode)
            val bio = "biodata pin=$carded\tno=0\tindex=0\tvalid=1\tduress=0\ttype=9\tmajorver=5\tminorver=8\tformat=0\ttmp=AAEC\n" +
                "biodata pin=$carded\tno=0\tindex=0\tvalid=1\tduress=0\ttype=1\tmajorver=5\tminorver=8\tformat=0\ttmp=AAEC\n"
            assertEquals(Reply(200, "biodata=1"), t.post(cdata + "biodata", bio))
            // A user row posted from the device is acknowledged with a plain OK.
            assertEquals(Reply(200, "OK"), t.post(cdata + "user", "user uid=1\tpin=5\tpassword=1234\tname=A"))

            t.tx { s ->
                val samples = s.createQuery("from BioSample", BioSample::class.java).list()
                // Both fingerprint rows end up as two samples on one new bio cred of the holder
                // that had no cred.
                val fingers = samples.filter { it.format == BioFormat.FINGERPRINT_ZK_ACCESS }
                assertEquals(2, fingers.size)
                val bioCred = fingers.map { it.cred }.distinct().single()
                assertEquals(credless, bioCred.credHolder.unid)
                assertEquals("BIO_FINGERPRINT_ZK_ACCESS", bioCred.credTemplate.tag)
                // Ordered by unid, finger 6 (valid 1) is not duress and finger 1 (valid 3) is.
                assertEquals(listOf(false, true), fingers.sortedBy { it.unid }.map { it.duress })
                assertEquals("AQIDBA==", fingers.minBy { it.unid }.data.bytesBase64)
                val iris = samples.single { it.format == BioFormat.IRIS_ZK_ACCESS }
                assertEquals(card, iris.cred.unid)
                val face = samples.single { it.format == BioFormat.FACE_JPEG }
                assertEquals("BIO_FACE_ZK_ACCESS", face.cred.credTemplate.tag)
                assertEquals(carded, face.cred.credHolder.unid)
                assertTrue(samples.none { it.format == BioFormat.FACE_ZK_ACCESS })
                // The total is 2 fingerprints, the iris and the face photo, so neither biodata row
                // added a sample.
                assertEquals(4, samples.size)

                val synced = s.createQuery("from SyncStateElement", SyncStateElement::class.java).list()
                    .associateBy { it.remoteTag }
                // Each stored sample gets a sync element whose tag carries the pin and which
                // records the sample data's unid and version.
                for ((tag, sample) in listOf("FP:$credless:6" to fingers.minBy { it.unid }, "BIO:$carded:3" to iris)) {
                    val element = synced[tag] ?: error("no sync element $tag in ${synced.keys}")
                    assertEquals(sample.data.unid, element.objUnid)
                    assertEquals(sample.data.version, element.objVersion)
                }
            }
        }
    }

    @Test
    fun `options post is acknowledged, a bad body refused`() {
        TestHost.start("SN1200").use { t ->
            val path = "/iclock/cdata?SN=SN1200&table=options"
            // The options body is comma-separated key=value pairs, here with a leading ~ on the
            // first key.
            assertEquals(Reply(200, "OK"), t.post(path, "~DeviceName=AC20 Pro,FirmVer=ZAM180,Door1VerifyType=1"))
            // An empty key makes the post fail with 400 and a body starting "registry=error".
            val bad = t.post(path, "FirmVer=ZAM180,=1")
            assertEquals(400, bad.status)
            assertTrue(bad.body.startsWith("registry=error"), bad.body)
        }
    }

    @Test
    fun `obsolete ATTLOG and OPERLOG posts raise one EXTERNAL event per serial and mode`() {
        TestHost.start("SN1300", "SN1301").use { t ->
            for (sn in listOf("SN1300", "SN1300", "SN1301")) {
                // Every post is answered OK whatever its content, and SN1300 posts twice.
                assertEquals(Reply(200, "OK"), t.post("/iclock/cdata?SN=$sn&type=att&table=ATTLOG", "1\t2024-05-01 10:00:00\t0\t1"))
                assertEquals(Reply(200, "OK"), t.post("/iclock/cdata?SN=$sn&type=att&table=OPERLOG", "OPLOG 4\t0\t2024-05-01 10:00:00"))
            }
            val reported = t.events(EvtCode.EXTERNAL).filter { "DeviceType=att" in it.data.orEmpty() }
            assertEquals(setOf(t.door("SN1300").unid, t.door("SN1301").unid), reported.map { it.devUnid }.toSet())
            // Two serials posted ATTLOG and OPERLOG in att mode, yet only two events came out: one
            // per serial and mode.
            assertEquals(2, reported.size)
        }
    }

    @Test
    fun `table get answers 200, known door or not`() {
        TestHost.start("SN1400").use { t ->
            assertEquals(200, t.get("/iclock/cdata?SN=SN1400&table=tabledata&tablename=user").status)
            assertEquals(200, t.get("/iclock/cdata?SN=SN1400&table=rtlog").status)
            assertEquals(200, t.get("/iclock/cdata?SN=NOPE&table=tabledata").status)
            // Only a missing SN turns a GET away.
            assertEquals(400, t.get("/iclock/cdata?table=tabledata").status)
        }
    }
}
