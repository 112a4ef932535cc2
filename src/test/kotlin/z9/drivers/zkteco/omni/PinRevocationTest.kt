/*
 * Checks the pin-revocation helpers on plain values, with no host. One test maps biometric remote
 * tags to the delete record of their table. Another checks the order of the delete commands
 * emitted for a user through a CommandBuilder. The last parses device user rows into pins and
 * picks which pins to remove.
 */
package z9.drivers.zkteco.omni

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import z9.drivers.zkteco.omni.PinRevocation.DeviceUserRow
import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete

class PinRevocationTest {

    @Test
    fun `biometric remote tags give the delete of their table`() {
        // A remote tag is <prefix>:<pin>:<slot>: FP gives a templatev10 delete with a null third
        // field, BIO a biophoto delete and BIODATA a biodata delete.
        assertEquals(TemplateV10Delete(12, 3, null), PinRevocation.bioDeleteForRemoteTag("FP:12:3"))
        assertEquals(BioPhotoDelete(12, 9), PinRevocation.bioDeleteForRemoteTag("BIO:12:9"))
        assertEquals(BioDataDelete(12, 10), PinRevocation.bioDeleteForRemoteTag("BIODATA:12:10"))
        assertEquals(12, PinRevocation.pinOfBioRemoteTag("BIODATA:12:10"))
        // Null, a non-numeric pin, too few or too many pieces and an unknown prefix all give null
        // rather than throwing.
        for (bad in listOf(null, "FP:x:3", "FP:12", "FP:12:3:4", "TZ:12:3", "BIO_NOT_SENT"))
            assertNull(PinRevocation.bioDeleteForRemoteTag(bad), bad)
    }

    @Test
    fun `a user is deleted row first, then its biometrics, extuser, userauthorize and mulcarduser`() {
        val b = CommandBuilder(100, "")
        // Ids start at 100, so six deletes take 100 to 105. The true flag adds the mulcarduser
        // delete, and the bio deletes follow the user row in the order given.
        val cmds = PinRevocation.deleteUser(b, 12, true, listOf(TemplateV10Delete(12, 3, null), BioPhotoDelete(12, 9)))
        assertEquals(listOf(
            "C:100:DATA DELETE user\tPin=12",
            "C:101:DATA DELETE templatev10\tPin=12\tFingerID=3",
            "C:102:DATA DELETE biophoto\tPin=12\tType=9",
            "C:103:DATA DELETE extuser\tPin=12",
            "C:104:DATA DELETE userauthorize\tPin=12",
            "C:105:DATA DELETE mulcarduser\tPin=12"
        ), cmds.map { it.toCommandString() })
        assertEquals(b.commands, cmds)

        // With the flag false and no bio deletes, only three tables are cleared.
        assertEquals(listOf("user", "extuser", "userauthorize"),
            PinRevocation.deleteUser(CommandBuilder(1, ""), 12, false, emptyList()).map { it.tableName })
        // A list element that is not a bio delete record is refused.
        assertFailsWith<IllegalArgumentException> { PinRevocation.deleteUser(CommandBuilder(1, ""), 12, false, listOf("x")) }
    }

    @Test
    fun `device user rows parse, and only lost pins whose removal is not deferred are removed`() {
        // Blank lines are skipped, the row head and keys match in any case, and a tab may follow
        // the head; the non-numeric pin A7 gives a row with a null pin.
        val body = "user uid=1\tcardno=\tpin=12\tpassword=\tgroup=0\r\n\r\nUSER\tuid=2\tCardNo=12ab\tpin=A7\nuser uid=3\tpin=13\n"
        val rows = PinRevocation.parseDeviceUserRows(body)
        assertEquals(listOf(DeviceUserRow(12), DeviceUserRow(null), DeviceUserRow(13)), rows)

        val all = rows + DeviceUserRow(12) + DeviceUserRow(14) + DeviceUserRow(15)
        // Pins are 12, null, 13, 12, 14, 15. Null is skipped, 14 fails the first predicate and 13
        // passes the second, so both stay. 12 appears once, in first-seen order.
        assertEquals(listOf(12, 15), PinRevocation.pinsToRemove(all, { it != 14 }, { it == 13 }))
    }
}
