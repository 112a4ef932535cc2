/*
 * Checks the device wire formats on plain values. Records serialize to tab-separated Key=Value
 * rows and parse back, and command objects render as C:<id>:<command> lines. CommandBuilder
 * numbers and joins those lines, and the parsers handle command results, options bodies and
 * replies. Further tests cover date encoding against the default time zone, log redaction and
 * finger id mapping. One test changes the JVM default zone and restores it before returning.
 */
package z9.drivers.zkteco.omni

import java.util.Date
import java.util.TimeZone as JTimeZone
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import z9.om.cred.bio.BioAspect
import z9.drivers.zkteco.omni.om.CommaSeparatedFormDataDeserializer
import z9.drivers.zkteco.omni.om.DeviceCmd
import z9.drivers.zkteco.omni.om.InitializeResponse
import z9.drivers.zkteco.omni.om.PropertiesSerializer
import z9.drivers.zkteco.omni.om.records.*

/** Record and command wire formats, and the parsers of what the device sends. */
class WireFormatTest {

    // 2015-10-16 16:45:00 GMT, which ZkOmniDateFormat's comment encodes as 507573900
    private val example = java.time.Instant.parse("2015-10-16T16:45:00Z").toEpochMilli()

    @Test
    fun `records serialize in declaration order with wire names and nulls empty or omitted`() {
        // Fields left unset serialize as empty values, keeping their place in declaration order.
        val user = User(pin = 6, group = 0, startTime = "507573900", endTime = "2687908300", privilege = 0)
        // CommandBuilder's example row
        assertEquals("Pin=6\tCardNo=\tPassword=\tGroup=0\tStartTime=507573900\tEndTime=2687908300\tName=\tPrivilege=0\tSelected=",
            RecordSerializer().serialize(user))
        assertEquals("Holiday=20240101\tHolidayType=2", RecordSerializer().serialize(Holiday(20240101, 2)))
        assertEquals("DoorID=1\tTimezoneID=2\tPin=5", RecordSerializer().serialize(FirstCard(1, 2, 5)))
        // The delete record's unset fields print empty by default; omitNulls drops them entirely.
        assertEquals("Pin=1066\tFingerID=\tValid=", RecordSerializer().serialize(TemplateV10Delete(1066)))
        assertEquals("Pin=1066", RecordSerializer(omitNulls = true).serialize(TemplateV10Delete(1066)))
    }

    @Test
    fun `record deserializer matches keys case-insensitively and rejects malformed records`() {
        val d = RecordDeserializer()
        // Keys match in any case and a line break separates fields like a tab. A repeated Valid
        // keeps its last value, 3, and an unknown key is ignored.
        val t = d.deserialize("pin=5\tFINGERID=6\r\nSize=4\tValid=1\tValid=3\tTemplate=abcd\tUnknown=x", TemplateV10::class)
        assertEquals(TemplateV10(5, 6, 4, 3, "abcd"), t)
        // isDuress follows Valid: true here with 3, false with 1.
        assertTrue(t.isDuress)
        assertEquals(false, d.deserialize("Pin=5\tValid=1", TemplateV10::class).isDuress)
        // a missing key and an empty number are null
        val log = d.deserialize("time=2024-01-02 03:04:05\tpin=7\tcardno=\tsitecode=\tevent=27", RtLog::class)
        assertEquals(RtLog("2024-01-02 03:04:05", "7", "", null, null, null, 27, null, null, null), log)
        assertEquals(Holiday(20240101, 3), d.deserialize("Holiday=20240101\tHolidayType=3", Holiday::class))

        assertFailsWith<IllegalArgumentException> { d.deserialize("time=1\tpin=7", RtLog::class) } // no event
        // A non-numeric value in a number field throws.
        assertFailsWith<IllegalArgumentException> { d.deserialize("event=x", RtLog::class) }
        // A field without '=' throws.
        assertFailsWith<IllegalArgumentException> { d.deserialize("event=1\tgarbage", RtLog::class) }
    }

    @Test
    fun `command strings`() {
        assertEquals("C:7:CONTROL DEVICE 01010105", ControlDeviceCommand(7, "01010105").toCommandString())
        assertEquals("C:8:GET OPTIONS DeviceType,Door1VerifyType", GetOptionsCommand(8, "DeviceType,Door1VerifyType").toCommandString())
        assertEquals("C:9:SET OPTIONS DateTime=507573900", SetOptionsCommand(9, "DateTime=507573900").toCommandString())
        assertEquals("C:10:UPGRADE checksum=abc,url=softwareUpdate-3,size=42",
            UpgradeCommand(10, "abc", 42, "softwareUpdate-3").toCommandString())
        assertEquals("C:11:DATA UPDATE user\tPin=1", TableRecordCommand(11, "UPDATE", "user", "Pin=1").toCommandString())
        // A table command puts a tab before its record; a QUERY with an empty record has none.
        assertEquals("C:12:DATA QUERY q", TableRecordCommand(12, "QUERY", "q", "").toCommandString())
    }

    @Test
    fun `command builder numbers commands consecutively and joins them with separators`() {
        // No commands build to an empty string, with no separator.
        assertEquals("", CommandBuilder(1, "").build())

        // Ids start at 9982 and rise by one per command; every line, the last included, is
        // followed by RECORD_SEPARATOR.
        val b = CommandBuilder(9982, "")
        b.update(User(pin = 6, group = 0, startTime = "507573900", endTime = "2687908300", privilege = 0))
        b.delete(TemplateV10Delete(1066, 10, 1))
        // Deletes leave out null fields, so this templatev10 delete has only Pin.
        b.delete(TemplateV10Delete(1066))
        b.delete(UserDelete(6))
        assertEquals(listOf(
            "C:9982:DATA UPDATE user\tPin=6\tCardNo=\tPassword=\tGroup=0\tStartTime=507573900\tEndTime=2687908300\tName=\tPrivilege=0\tSelected=",
            "C:9983:DATA DELETE templatev10\tPin=1066\tFingerID=10\tValid=1",
            "C:9984:DATA DELETE templatev10\tPin=1066",
            "C:9985:DATA DELETE user\tPin=6"
        ).joinToString(RECORD_SEPARATOR, postfix = RECORD_SEPARATOR), b.build())
        // commandId is the next free id.
        assertEquals(9986, b.commandId)

        // a user takes four ids: user, extuser, then the userauthorize clearing before its update
        val u = CommandBuilder(1, "")
        u.update(UserTuple(User(pin = 3), ExtUser(3), UserAuthorize(3, 2, 1)))
        assertEquals(listOf("C:1:DATA UPDATE user", "C:2:DATA UPDATE extuser", "C:3:DATA DELETE userauthorize", "C:4:DATA UPDATE userauthorize"),
            u.commands.map { it.toCommandString().substringBefore('\t') })
        assertEquals("C:3:DATA DELETE userauthorize\tPin=3", u.commands[2].toCommandString())
        // The update row takes timezone 2 and door 1 from UserAuthorize(3, 2, 1).
        assertEquals("C:4:DATA UPDATE userauthorize\tPin=3\tAuthorizeTimezoneId=2\tAuthorizeDoorId=1", u.commands[3].toCommandString())

        val q = CommandBuilder(20, "")
        // A query asks for every field with no filter.
        assertEquals("C:20:DATA QUERY tablename=user,fielddesc=*,filter=*", q.query("user").toCommandString())
        // FirstCardDelete.ALL serializes as DoorID=1 only.
        assertEquals("C:21:DATA DELETE firstcard\tDoorID=1", q.delete(FirstCardDelete.ALL).toCommandString())
        // a timezone delete without a slot throws and uses no id
        assertFailsWith<IllegalArgumentException> { q.delete(TimeZoneDelete(null)) }
        assertEquals(22, q.commandId)
        assertEquals(2, q.commands.size)
    }

    @Test
    fun `device command results parse, unparsable ones throw`() {
        // A trailing CRLF is tolerated.
        assertEquals(DeviceCmd(12, 0, "DATA"), DeviceCmd.parse("ID=12&Return=0&CMD=DATA\r\n"))
        // Return can be negative and CMD can be two words.
        assertEquals(DeviceCmd(13, -1002, "SET OPTIONS"), DeviceCmd.parse("ID=13&Return=-1002&CMD=SET OPTIONS"))
        // A non-numeric ID, an empty Return, a missing CMD, a missing ID and a body with no
        // key=value pairs all throw.
        for (bad in listOf("ID=x&Return=0&CMD=DATA", "ID=1&Return=&CMD=DATA", "ID=1&Return=0", "Return=0&CMD=DATA", "garbage"))
            assertFailsWith<IllegalArgumentException>(bad) { DeviceCmd.parse(bad) }
    }

    @Test
    fun `options bodies parse into ordered maps, keys verbatim and values trimmed`() {
        // Pieces split on commas and line breaks, and empty pieces are skipped. A key keeps its
        // leading ~, and a value is trimmed (ProBio) and keeps any later = (a=b).
        val m = CommaSeparatedFormDataDeserializer().deserialize("~DeviceName=ProBio ,FirmVer=AC 1.0\r\nMachineTZ=+0800,,Url=a=b,\n")
        assertEquals(listOf("~DeviceName" to "ProBio", "FirmVer" to "AC 1.0", "MachineTZ" to "+0800", "Url" to "a=b"), m.toList())
        // A piece with no '=' or with an empty key throws.
        assertFailsWith<IllegalArgumentException> { CommaSeparatedFormDataDeserializer().deserialize("a=1,novalue") }
        assertFailsWith<IllegalArgumentException> { CommaSeparatedFormDataDeserializer().deserialize("=1") }
    }

    @Test
    fun `replies serialize as capitalized key lines without nulls`() {
        // Null fields are left out of the output entirely.
        val r = InitializeResponse("ok", "c0de", "2.4.1", "srv", "2.4.1", 30, null, "00:00;14:05", 1, "User", 1, "S1",
            null, null, null, null, null)
        // One key=value per line joined by \n with no trailing newline; the first field prints as
        // registry.
        assertEquals("registry=ok\nRegistryCode=c0de\nServerVersion=2.4.1\nServerName=srv\nPushProtVer=2.4.1\nErrorDelay=30\n" +
            "TransTimes=00:00;14:05\nTransInterval=1\nTransTables=User\nRealtime=1\nSessionID=S1", PropertiesSerializer().serialize(r))
    }

    @Test
    fun `dates encode in the given zone, the device clock in GMT whatever the default zone`() {
        // Both dates read 16:45 on the wall clock of their zone, so the encoding follows the given
        // zone's local time.
        assertEquals("507573900", ZkOmniDateFormat.encodeFormat1(Date(example), JTimeZone.getTimeZone("GMT")))
        assertEquals("507573900", ZkOmniDateFormat.encodeFormat1(Date(example - 8 * 3600_000L), JTimeZone.getTimeZone("GMT+08:00")))
        // The default zone is swapped and restored in finally, so other tests keep theirs.
        val saved = JTimeZone.getDefault()
        try {
            JTimeZone.setDefault(JTimeZone.getTimeZone("America/New_York"))
            // DeviceClock ignores the New York default and encodes in GMT, giving the same value
            // as the GMT case above.
            assertEquals("DateTime=507573900", DeviceClock.setDateTimeParam(example))
            // The server zone is appended as given.
            assertEquals("DateTime=507573900,ServerTZ=+0800", DeviceClock.rtDataTimeResponse(example, "+0800"))
        } finally {
            JTimeZone.setDefault(saved)
        }
    }

    @Test
    fun `logging redacts passwords and shortens large payloads`() {
        // Password values are replaced by a marker; Tmp, Content and Template values are replaced
        // by their length.
        assertEquals("Pin=1\tPassword=<redacted>\tTmp=<4 chars>", redactForLogging("Pin=1\tPassword=1234\tTmp=abcd"))
        assertEquals("a=1,password=<redacted>,b=2\nContent=<0 chars>\nTemplate=<3 chars>",
            redactForLogging("a=1,password=s3cr,b=2\nContent=\nTemplate=xyz"))
        // only at line start, whitespace or a comma
        assertEquals("OldPassword=x", redactForLogging("OldPassword=x"))
    }

    @Test
    fun `finger ids map to finger aspects both ways`() {
        val expected = listOf(BioAspect.FINGER_LITTLE_LEFT, BioAspect.FINGER_THUMB_LEFT,
            BioAspect.FINGER_THUMB_RIGHT, BioAspect.FINGER_LITTLE_RIGHT)
        assertEquals(expected, listOf(0, 4, 5, 9).map { BioAspectMapping.fingerIdToAspect(it) })
        // Ids outside 0 to 9, such as 10 and -1, give null.
        assertNull(BioAspectMapping.fingerIdToAspect(10))
        assertNull(BioAspectMapping.fingerIdToAspect(-1))
        // The reverse mapping gives back the same ids.
        assertEquals(listOf(0, 4, 5, 9), expected.map { BioAspectMapping.aspectToFingerId(it, false) })
        // With the flag set, the left thumb still maps to 4.
        assertEquals(4, BioAspectMapping.aspectToFingerId(BioAspect.FINGER_THUMB_LEFT, true))
        // A non-finger aspect has no finger id.
        assertNull(BioAspectMapping.aspectToFingerId(BioAspect.FACE_PRIMARY, false))
    }
}
