package z9.drivers.zkteco.omni

import z9.om.cred.bio.BioAspect

/**
 * Fingerprint FingerID (0-9, per the device push protocol: left little to left thumb, then right
 * thumb to right little) to and from the finger aspects. A duress finger keeps its id: the device
 * marks duress in the template's Valid (3), so the same id names it both ways.
 */
object BioAspectMapping {

    private val FINGERS = listOf(
        BioAspect.FINGER_LITTLE_LEFT, BioAspect.FINGER_RING_LEFT, BioAspect.FINGER_MIDDLE_LEFT,
        BioAspect.FINGER_INDEX_LEFT, BioAspect.FINGER_THUMB_LEFT,
        BioAspect.FINGER_THUMB_RIGHT, BioAspect.FINGER_INDEX_RIGHT, BioAspect.FINGER_MIDDLE_RIGHT,
        BioAspect.FINGER_RING_RIGHT, BioAspect.FINGER_LITTLE_RIGHT
    )

    fun fingerIdToAspect(fingerId: Int): BioAspect? = FINGERS.getOrNull(fingerId)

    @Suppress("UNUSED_PARAMETER")
    fun aspectToFingerId(aspect: BioAspect, duress: Boolean): Int? = FINGERS.indexOf(aspect).takeIf { it >= 0 }
}
