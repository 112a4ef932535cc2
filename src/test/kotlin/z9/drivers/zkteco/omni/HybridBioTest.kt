/*
 * Tests HybridBio's reading of colon-separated capability lists, where position n stands for
 * biometric type n, with face at 9 as in JobsCDataTest. It also tests the choice between sending a
 * type as a photo or as a template, and the check of a device's version for a type against a
 * template's major and minor version. Missing or blank positions count as absent throughout.
 */
package z9.drivers.zkteco.omni

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.zkteco.omni.HybridBio.Delivery

class HybridBioTest {

    @Test
    fun `capability lists read blank or missing positions as absent and any non-zero as support`() {
        assertEquals("0:0:0:0:0:0:0:0:0:1:1", HybridBio.SERVER_SUPPORT)
        // Position 2 is blank and position 5 lies past the end, so both read as null, as does any
        // position of a null list.
        assertNull(HybridBio.element("0:1::1", 2))
        assertNull(HybridBio.element("0:1", 5))
        assertNull(HybridBio.element(null, 0))
        // Any non-zero value counts as support, so "2" at position 1 does.
        assertTrue(HybridBio.supports("0:2", 1))
        assertFalse(HybridBio.supports("0:2", 0))
        assertFalse(HybridBio.supports("0:1::1", 2))
    }

    @Test
    fun `delivery prefers photo, falls back to template, and photos everything when both lists are absent`() {
        // With both lists absent, every type goes as a photo.
        assertEquals(Delivery.PHOTO, HybridBio.delivery(1, null, null))
        assertEquals(Delivery.NONE, HybridBio.delivery(1, "0:1", "0:1"))
        // When photo and template are both possible, photo is preferred. Without the photo list,
        // type 9 falls back to template.
        assertEquals(Delivery.PHOTO, HybridBio.delivery(9, HybridBio.SERVER_SUPPORT, HybridBio.SERVER_SUPPORT))
        assertEquals(Delivery.TEMPLATE, HybridBio.delivery(9, null, HybridBio.SERVER_SUPPORT))
        assertEquals(Delivery.NONE, HybridBio.delivery(10, "0", "0"))
    }

    @Test
    fun `versions block only a confirmed mismatch`() {
        // This device lists version 3.1 for type 9 and a non-numeric "x" for type 10.
        val dev = "0:0:0:0:0:0:0:0:0:3.1:x"
        assertTrue(HybridBio.versionMatches(null, 9, null, null))
        // A null list, a 0 at the position, or a value that is not major.minor blocks nothing.
        assertTrue(HybridBio.versionMatches("0:0:0:0:0:0:0:0:0:0", 9, 5, 5))
        assertTrue(HybridBio.versionMatches(dev, 10, 1, 1)) // not major.minor
        // A null minor compares the major alone.
        assertTrue(HybridBio.versionMatches(dev, 9, 3, null))
        assertTrue(HybridBio.versionMatches(dev, 9, 3, 1))
        // A known major or minor that differs is a mismatch, and so is a null major against 3.
        assertFalse(HybridBio.versionMatches(dev, 9, 3, 2))
        assertFalse(HybridBio.versionMatches(dev, 9, 4, 1))
        assertFalse(HybridBio.versionMatches(dev, 9, null, 1))
        // A device giving only a major accepts any minor.
        assertTrue(HybridBio.versionMatches("0:0:0:0:0:0:0:0:0:3", 9, 3, 7))
    }
}
