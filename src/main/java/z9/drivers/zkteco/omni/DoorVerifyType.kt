package z9.drivers.zkteco.omni

import z9.om.cred.bio.BioTechnology
import z9.om.dev.types.DoorMode

/**
 * Host door modes as the device's Door1VerifyType. Codes per the device push protocol: the old
 * style is one verify-mode number per combination, the new style (devices reporting NewVFStyles)
 * a bit set of the accepted factors with bit 0 saying whether they are all required (AND).
 */
object DoorVerifyType {

    // Old style codes
    private const val OLD_AUTO = 0          // any factor the device has
    private const val OLD_PASSWORD = 3
    private const val OLD_CARD = 4
    private const val OLD_FP_OR_PASSWORD = 5
    private const val OLD_CARD_OR_FP = 6
    private const val OLD_CARD_OR_PASSWORD = 7
    private const val OLD_CARD_AND_PASSWORD = 11

    /** Old style bio-only and card-and-bio codes per technology. */
    private val OLD_BIO = mapOf(BioTechnology.FINGERPRINT to 1, BioTechnology.FACE to 15,
        BioTechnology.FINGER_VEIN to 21, BioTechnology.PALM to 25)
    private val OLD_CARD_AND_BIO = mapOf(BioTechnology.FINGERPRINT to 10, BioTechnology.FACE to 18,
        BioTechnology.FINGER_VEIN to 23, BioTechnology.PALM to 26)

    // New style bits
    private const val NEW_AND = 1
    private const val NEW_PASSWORD = 1 shl 9
    private const val NEW_CARD = 1 shl 10
    private val NEW_BIO = mapOf(BioTechnology.FACE to (1 shl 1), BioTechnology.PALM to (1 shl 2),
        BioTechnology.PALM_VEIN to (1 shl 3), BioTechnology.FINGERPRINT to (1 shl 4),
        BioTechnology.FINGER_VEIN to (1 shl 5), BioTechnology.VOICE to (1 shl 6), BioTechnology.IRIS to (1 shl 7),
        BioTechnology.RETINA to (1 shl 8))

    /** Old style codes stop at 255; NewVFStyles, when reported non-zero, says the device takes the new style. */
    fun isNewStyle(newVfStyles: String?, door1VerifyType: String?): Boolean {
        parseBits(newVfStyles)?.let { return it != 0L }
        return (door1VerifyType?.trim()?.toLongOrNull() ?: 0L) > 255
    }

    /**
     * The Door1VerifyType for [doorMode], or null when the mode cannot be expressed (a static mode,
     * a mix the style has no code for, or a factor the device's NewVFStyles lacks). A null
     * [bioOnlyTechnology] means face.
     */
    fun toVerifyType(doorMode: DoorMode, newVerifyStyle: Boolean, newVfStyles: String?, bioOnlyTechnology: BioTechnology?): String? {
        val bio = bioOnlyTechnology ?: BioTechnology.FACE
        val card = doorMode.isCardOnly
        val bioOnly = doorMode.isBioOnly
        val pin = doorMode.isUniquePin
        // An AND combination is covered by an alternative that already takes one of its factors
        val cardAndPin = doorMode.isCardAndPin && !card && !pin
        val cardAndBio = doorMode.isCardAndBio && !card && !bioOnly
        val anyOf = card || bioOnly || pin
        if (!anyOf && !cardAndPin && !cardAndBio) return null
        if (anyOf && (cardAndPin || cardAndBio) || cardAndPin && cardAndBio) return null
        return if (newVerifyStyle) {
            val bioBit = NEW_BIO[bio] ?: return null
            val bits = when {
                cardAndPin -> NEW_AND or NEW_CARD or NEW_PASSWORD
                cardAndBio -> NEW_AND or NEW_CARD or bioBit
                else -> (if (card) NEW_CARD else 0) or (if (bioOnly) bioBit else 0) or (if (pin) NEW_PASSWORD else 0)
            }
            val supported = parseBits(newVfStyles)
            if (supported != null && supported != 0L && (bits.toLong() and NEW_AND.inv().toLong() and supported.inv()) != 0L) null
            else bits.toString()
        } else {
            when {
                cardAndPin -> OLD_CARD_AND_PASSWORD
                cardAndBio -> OLD_CARD_AND_BIO[bio]
                card && bioOnly && pin -> OLD_AUTO
                card && bioOnly -> if (bio == BioTechnology.FINGERPRINT) OLD_CARD_OR_FP else null
                bioOnly && pin -> if (bio == BioTechnology.FINGERPRINT) OLD_FP_OR_PASSWORD else null
                card && pin -> OLD_CARD_OR_PASSWORD
                card -> OLD_CARD
                pin -> OLD_PASSWORD
                else -> OLD_BIO[bio]
            }?.toString()
        }
    }

    /** Both styles report a decimal number; a single factor's new-style AND bit says nothing. */
    fun matches(reported: String?, target: String, newVerifyStyle: Boolean): Boolean {
        val r = reported?.trim()?.toLongOrNull() ?: return false
        val t = target.toLong()
        val singleFactor = java.lang.Long.bitCount(t and NEW_AND.inv().toLong()) == 1
        return r == t || newVerifyStyle && singleFactor && (r or NEW_AND.toLong()) == (t or NEW_AND.toLong())
    }

    /** NewVFStyles as a number: a string of 0/1 is read as binary, anything else as decimal. */
    private fun parseBits(s: String?): Long? {
        val v = s?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return if (v.length > 1 && v.all { it == '0' || it == '1' }) v.toLongOrNull(2) else v.toLongOrNull()
    }
}
