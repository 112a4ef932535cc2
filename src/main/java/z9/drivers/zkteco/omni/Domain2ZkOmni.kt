package z9.drivers.zkteco.omni

import java.io.Serializable
import java.time.DayOfWeek
import java.util.Date
import java.util.TimeZone
import kotlin.math.abs
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.EventCode
import z9.drivers.zkteco.omni.om.records.ExtUser
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.MulCardCredApiUpdate
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.drivers.zkteco.omni.om.records.MultiMCard
import z9.drivers.zkteco.omni.om.records.RtLog
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.drivers.zkteco.omni.om.records.User
import z9.drivers.zkteco.omni.om.records.UserAuthorize
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.om.cred.Cred
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioTechnology
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.MultiCredDoorAccessRestriction
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.sched.Hol
import z9.om.sched.Sched
import z9.om.sched.HolType
import z9.drivers.zkteco.omni.om.records.TimeZone as ZkTimeZone

/**
 * Converts the host's domain objects into the door's device records, and the door's rtlog records
 * into host events. [timeZone] is the door's zone: user validity dates are sent as the device's
 * local time.
 */
class Domain2ZkOmni(
    private val doorRef: EvtDevRef,
    private val timeZone: TimeZone,
    private val logPrefix: String,
) : Serializable {

    companion object {
        private const val serialVersionUID = 1L

        /** userauthorize AuthorizeDoorId is a door bit mask; these devices have door 1 only. */
        private const val DOOR_1_MASK = 1

        /** mulcarduser CardType: 0 the user's main card, 1 another card. */
        private const val CARD_TYPE_MAIN = 0
        private const val CARD_TYPE_SECONDARY = 1

        /** A holiday or a weekday holds at most three intervals in a device timezone. */
        private const val INTERVALS_PER_DAY = 3

        /** Timezone fields in record order: Sunday first, as the device protocol has them. */
        private val WEEKDAYS = listOf(DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY)

        /** rtlog events reported through the door's real-time state instead (open, closed, forced, tamper). */
        private val STATE_EVENTS = setOf(EventCode.DOOR_OPENED, EventCode.DOOR_CLOSED, EventCode.OPENED_FORCEFULLY,
            EventCode.TAMPER_ALARM).map { it.code }.toSet()

        private val GRANTED_EVENTS = setOf(EventCode.NORMAL_PUNCH_OPEN, EventCode.PUNCH_DURING_NORMAL_OPEN_TZ,
            EventCode.FIRST_CARD_NORMAL_OPEN, EventCode.MULTI_CARD_OPEN, EventCode.FINGERPRINT_OPEN,
            EventCode.MULTI_CARD_OPEN_FINGERPRINT, EventCode.CARD_PLUS_FINGERPRINT_OPEN,
            EventCode.DURESS_PASSWORD_OPEN, EventCode.DURESS_FINGERPRINT_OPEN).map { it.code }.toSet()

        private val DENIED_EVENTS = setOf(EventCode.TOO_SHORT_PUNCH_INTERVAL, EventCode.DOOR_INACTIVE_TZ,
            EventCode.ILLEGAL_TZ, EventCode.ACCESS_DENIED, EventCode.ANTI_PASSBACK, EventCode.INTERLOCK,
            EventCode.UNREGISTERED_CARD, EventCode.CARD_EXPIRED, EventCode.PASSWORD_ERROR,
            EventCode.UNREGISTERED_FINGERPRINT, EventCode.CARD_LOST, EventCode.DISABLED,
            EventCode.MULTI_CARD_AUTHENTICATION_FAILED, EventCode.VERIFY_MODE_ERROR,
            EventCode.WIEGAND_FORMAT_ERROR).map { it.code }.toSet()

        /**
         * The device's MachineTZ (and ServerTZ) text for a standard offset: per the device push
         * protocol a signed "HHMM", e.g. -18000000 ms gives "-0500" and 19800000 ms "+0530".
         */
        fun formatTimeZoneOffset(offsetMs: Int): String {
            val minutes = abs(offsetMs) / 60_000
            return (if (offsetMs < 0) "-" else "+") + "%02d%02d".format(minutes / 60, minutes % 60)
        }
    }

    private val doorUnid: Int get() = doorRef.unid

    // ===== access

    /** Enabled and not expired. */
    fun getCredValidity(cred: Cred): Boolean = cred.enabled && cred.expires?.after(Date()) != false

    /** An enabled cred whose own unexpired privileges or its holder's privileges include this door. */
    fun grantsDoorAccess(cred: Cred): Boolean = cred.enabled && doorPrivs(cred).isNotEmpty()

    /** A holder's own privileges include this door. */
    fun credHolderGrantsDoorAccess(credHolder: CredHolder): Boolean = doorPrivs(credHolder).isNotEmpty()

    /** The schedule of the cred's access to this door; null means always (device timezone 1) or no access. */
    fun getScheduleForCred(cred: Cred): Sched? = scheduleOf(doorPrivs(cred))

    fun getScheduleForCredHolder(credHolder: CredHolder): Sched? {
        val privs = doorPrivs(credHolder)
        if (privs.isEmpty()) {
            throw UnconvertableDomainObjectException("credHolder ${credHolder.unid} holds no privilege for door ${doorRef.unid}")
        }
        return scheduleOf(privs)
    }

    /** A privilege without a schedule means always; of several schedules the lowest unid is taken. */
    private fun scheduleOf(privs: List<Priv>): Sched? {
        if (privs.any { it.sched == null }) return null
        val scheds = privs.mapNotNull { it.sched }.distinctBy { it.unid }.sortedBy { it.unid }
        if (scheds.size > 1) {
            logger.warn("${logPrefix}Domain2ZkOmni: privileges on ${scheds.size} schedules open this door; the device takes one, using sched ${scheds[0].unid}")
        }
        return scheds.firstOrNull()
    }

    private fun doorPrivs(cred: Cred): List<Priv> {
        val now = Date()
        val own = cred.privBindings.filter { it.expires?.after(now) != false }.mapNotNull { it.priv }
        val holderPrivs = cred.credHolder?.let { doorPrivs(it) } ?: emptyList()
        return own.filter { coversDoor(it) } + holderPrivs
    }

    private fun doorPrivs(credHolder: CredHolder): List<Priv> =
        credHolder.privBindings.mapNotNull { it.priv }.filter { coversDoor(it) }

    /** The privilege names this door, or a dev above it (its controller, an area). */
    private fun coversDoor(priv: Priv): Boolean = priv.devs.any { reachesDoor(it) }

    private fun reachesDoor(dev: Dev): Boolean = dev.unid == doorUnid || dev.physicalChildren.any { reachesDoor(it) }

    // ===== users

    fun toUserTuple(cred: Cred, timezoneId: Int, dateFormat: ZkOmniDateFormat.DateFormatOption,
                    groups: CredHolderTypeGroupMap): UserTuple? {
        requireDoorAccess(cred)
        return userTuple(cred.unid, cred.credHolder, cardNoHex(cred), cred, timezoneId, dateFormat, groups)
    }

    /**
     * The cred as a card of its holder's device user (pin = holder unid). The main card also
     * writes the user rows; a cred without a card sends nothing.
     */
    fun toMulCardCredApiUpdate(cred: Cred, credHolder: CredHolder, isFirstForHolder: Boolean, isMainCard: Boolean,
                               timezoneId: Int, dateFormat: ZkOmniDateFormat.DateFormatOption,
                               groups: CredHolderTypeGroupMap): MulCardCredApiUpdate {
        requireDoorAccess(cred)
        val cardNo = cardNoHex(cred) ?: return MulCardCredApiUpdate(null, null)
        val pin = credHolder.unid
        val userTuple = if (isMainCard) userTuple(pin, credHolder, cardNo, cred, timezoneId, dateFormat, groups) else null
        val mulCardUser = MulCardUser(pin, cardNo, 0, if (isMainCard) CARD_TYPE_MAIN else CARD_TYPE_SECONDARY,
            encode(cred.effective, dateFormat), encode(cred.expires, dateFormat), 0)
        return MulCardCredApiUpdate(userTuple, mulCardUser)
    }

    /** A holder without creds, opening the door by its own grant: a user with no card or password. */
    fun buildUserTupleForCredHolder(credHolder: CredHolder, timezone: Int, dateFormat: ZkOmniDateFormat.DateFormatOption,
                                    groups: CredHolderTypeGroupMap): UserTuple =
        userTuple(credHolder.unid, credHolder, null, null, timezone, dateFormat, groups)

    private fun userTuple(pin: Int, credHolder: CredHolder?, cardNo: String?, cred: Cred?, timezoneId: Int,
                          dateFormat: ZkOmniDateFormat.DateFormatOption, groups: CredHolderTypeGroupMap): UserTuple {
        val group = credHolder?.credHolderType?.unid?.let { groups.getGroup(it) } ?: 0
        val user = User(pin, cardNo, cred?.let { DbFacade.getPin(it) }?.toString(), group,
            encode(cred?.effective, dateFormat), encode(cred?.expires, dateFormat), null, 0, null)
        return UserTuple(user, ExtUser(pin), UserAuthorize(pin, timezoneId, DOOR_1_MASK))
    }

    private fun requireDoorAccess(cred: Cred) {
        if (!grantsDoorAccess(cred)) {
            throw UnconvertableDomainObjectException("cred ${cred.unid} is disabled or holds no privilege for door ${doorRef.unid}")
        }
    }

    /** The card number in hex, as the device user rows carry it; null without a card. */
    private fun cardNoHex(cred: Cred): String? {
        val credNum = cred.cardPin?.credNum ?: return null
        if (credNum.bitLength() > 64) {
            throw UnconvertableDomainObjectException("cred ${cred.unid}: card number wider than 64 bits")
        }
        return credNum.toString(16)
    }

    private fun encode(date: Date?, dateFormat: ZkOmniDateFormat.DateFormatOption): String? =
        date?.let { dateFormat.encode(it, timeZone) }

    // ===== schedules, holidays, formats

    /** Each weekday and holiday type gets up to three intervals, `(startHHMM shl 16) + endHHMM`. */
    fun toTimeZone(sched: Sched, slot: Int, holTypes: HolTypeSlotMap): ZkTimeZone {
        fun times(what: String, intervals: List<Pair<Int, Int>>): List<Int> {
            if (intervals.size > INTERVALS_PER_DAY) {
                throw UnconvertableDomainObjectException("sched ${sched.unid}: ${intervals.size} intervals on $what, the device takes $INTERVALS_PER_DAY")
            }
            return intervals.sortedBy { it.first }.map { (start, stop) -> (hhmm(start) shl 16) + hhmm(minOf(stop, 1439)) } +
                List(INTERVALS_PER_DAY - intervals.size) { 0 }
        }
        val elements = sched.elements
        val t = WEEKDAYS.flatMap { day ->
            times(day.name, elements.filter { day.value in it.days }.map { it.start to it.stop })
        } + (1..3).flatMap { holSlot ->
            times("holiday type $holSlot", elements.filter { e -> e.holTypes.any { holTypes.getSlot(it.unid) == holSlot } }
                .map { it.start to it.stop })
        }
        return ZkTimeZone(slot, t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7], t[8], t[9], t[10], t[11], t[12], t[13],
            t[14], t[15], t[16], t[17], t[18], t[19], t[20], t[21], t[22], t[23], t[24], t[25], t[26], t[27], t[28], t[29])
    }

    private fun hhmm(minuteOfDay: Int): Int = minuteOfDay / 60 * 100 + minuteOfDay % 60

    /** One holiday row per day of the holiday, dated yyyyMMdd, in its holiday type's slot. */
    fun toHolidays(hol: Hol, holTypes: HolTypeSlotMap): List<Holiday> {
        val holType: HolType = hol.holType ?: throw SkipDomainObjectException("hol ${hol.unid} has no holiday type")
        val slot = holTypes.getSlot(holType.unid)
            ?: throw SkipDomainObjectException("holiday type ${holType.unid} of hol ${hol.unid} holds no device slot yet")
        val start = hol.startDate ?: throw SkipDomainObjectException("hol ${hol.unid} has no date")
        return (0 until maxOf(hol.numDays, 1)).map {
            val d = start.plusDays(it.toLong())
            Holiday(d.year * 10000 + d.monthValue * 100 + d.dayOfMonth, slot)
        }
    }

    /**
     * A Wiegand format with a leading even and a trailing odd parity bit over the two halves, as
     * the device push protocol writes them: CardFormat "p" parity, "f" facility, "c" card, "x"
     * other bits; ParityFormat "p" parity, "e"/"o" the even/odd-covered bits.
     */
    fun toWGFormat(binaryFormat: BinaryFormat, slot: Int): WGFormat {
        val n = binaryFormat.numBits
        val facility = binaryFormat.facilityStart until binaryFormat.facilityStart + binaryFormat.facilityLength
        val card = binaryFormat.cardStart until binaryFormat.cardStart + binaryFormat.cardLength
        if (n < 4 || card.isEmpty() || listOf(facility, card).any { !it.isEmpty() && (it.first < 1 || it.last > n - 2) }) {
            throw UnconvertableDomainObjectException("binary format ${binaryFormat.unid}: fields do not fit between the parity bits of $n bits")
        }
        val inner = 1..n - 2
        val cardFormat = (0 until n).joinToString("") {
            when (it) { 0, n - 1 -> "p"; in facility -> "f"; in card -> "c"; else -> "x" }
        }
        val parityFormat = (0 until n).joinToString("") {
            when { it !in inner -> "p"; it <= (n - 2) / 2 -> "e"; else -> "o" }
        }
        return WGFormat(slot, binaryFormat.name, cardFormat, parityFormat)
    }

    /** One combination of the restriction: a user group per element, at most five. */
    fun toMultiMCard(restriction: MultiCredDoorAccessRestriction, doorNo: Int, index: Int,
                     groups: CredHolderTypeGroupMap): MultiMCard {
        val g = (restriction.elements ?: emptySet()).map { element ->
            element.credHolderType?.unid?.let { groups.getGroup(it) }
                ?: throw UnconvertableDomainObjectException("restriction ${restriction.unid}: an element's credHolderType has no group")
        }
        if (g.isEmpty() || g.size > 5) {
            throw UnconvertableDomainObjectException("restriction ${restriction.unid}: ${g.size} credentials, the device takes 1 to 5")
        }
        return MultiMCard(index, doorNo, g.getOrNull(0), g.getOrNull(1), g.getOrNull(2), g.getOrNull(3), g.getOrNull(4))
    }

    // ===== biometrics

    fun toTemplateV10(bsd: BioSampleData): TemplateV10ApiUpdate {
        val (sample, pin, content) = bioParts(bsd)
        val fingerId = sample.aspect?.let { BioAspectMapping.aspectToFingerId(it, sample.duress ?: false) }
            ?: throw UnconvertableDomainObjectException("BioSampleData ${bsd.unid}: no finger for aspect ${sample.aspect}")
        val valid = if (!sample.enabled) 0 else if (sample.duress == true) 3 else 1
        return TemplateV10ApiUpdate(pin, fingerId, content.length, valid, content)
    }

    /** A photo when the device takes photos of its type ([HybridBio]); else nothing. */
    fun toBioPhoto(bsd: BioSampleData, photoSupport: String?, dataSupport: String?): Any? {
        val (sample, pin, content) = bioParts(bsd)
        val type = bioType(sample)
        if (HybridBio.delivery(type, photoSupport, dataSupport) != HybridBio.Delivery.PHOTO) return null
        return BioPhotoApiUpdate(pin, type, content.length, content)
    }

    /**
     * A face/palm sample: an image goes as a photo when the device takes photos of its type, a
     * template as biodata when the device takes data of that type (or reports neither capability)
     * in the template's version.
     */
    fun toBioData(bsd: BioSampleData, photoSupport: String?, dataSupport: String?, version: String?): Any? {
        val (sample, pin, content) = bioParts(bsd)
        if (sample.format == BioSample.FORMAT_ACCUFACE_IMAGE) {
            return toBioPhoto(bsd, photoSupport, dataSupport)
        }
        val type = bioType(sample)
        val takesData = (photoSupport == null && dataSupport == null) || HybridBio.supports(dataSupport, type)
        if (!takesData || !HybridBio.versionMatches(version, type, sample.formatVersionMajor, sample.formatVersionMinor)) {
            return null
        }
        return BioDataApiUpdate(pin = pin, valid = if (sample.enabled) 1 else 0, duress = if (sample.duress == true) 1 else 0,
            type = type, majorVer = sample.formatVersionMajor, minorVer = sample.formatVersionMinor, tmp = content)
    }

    /** The sample, the device user's pin (as the remote tag has it) and the base64 payload. */
    private fun bioParts(bsd: BioSampleData): Triple<BioSample, Int, String> {
        val sample = bsd.sample ?: throw UnconvertableDomainObjectException("BioSampleData ${bsd.unid} has no sample")
        val pin = sample.cred?.let { ZkOmniDriver.deviceSidePinForCred(it) }
            ?: throw UnconvertableDomainObjectException("BioSampleData ${bsd.unid}: no device user for its cred")
        val content = bsd.bytesBase64 ?: throw UnconvertableDomainObjectException("BioSampleData ${bsd.unid} has no data")
        return Triple(sample, pin, content)
    }

    /** The device's biometric type, as the BIO:<pin>:<type> remote tags number them. */
    private fun bioType(sample: BioSample): Int = when (sample.technology) {
        BioTechnology.RETINA -> 2
        BioTechnology.IRIS -> 3
        BioTechnology.FACE_RGB -> 4
        BioTechnology.FACE_3D -> 5
        BioTechnology.VEIN -> 6
        BioTechnology.THREE_D_HAND -> 7
        BioTechnology.VOICE -> 8
        BioTechnology.FACE, BioTechnology.INNO_LITE_SR_CAMERA -> 9
        BioTechnology.PALM, BioTechnology.INNO_LITE_SR_ISO -> 10
        else -> throw UnconvertableDomainObjectException("biometric technology ${sample.technology} has no device type")
    }

    // ===== events

    /**
     * An rtlog record as a host event of the door: granted and denied access, events the door's
     * real-time state already reports are skipped, the rest go as EXTERNAL with their name.
     */
    fun toEvtBuilders(rtLog: RtLog, session: Session, door: Door, accountRef: EvtAccountRef?): List<EvtBuilder> {
        if (rtLog.event in STATE_EVENTS) {
            throw SkipDomainObjectException("event ${rtLog.event} is reported through the door's real-time state")
        }
        val name = EventCode.entries.firstOrNull { it.code == rtLog.event }?.name ?: "EVENT_${rtLog.event}"
        val code = when (rtLog.event) {
            in GRANTED_EVENTS -> EvtCode.DOOR_ACCESS_GRANTED
            in DENIED_EVENTS -> EvtCode.DOOR_ACCESS_DENIED
            else -> EvtCode.EXTERNAL
        }
        val data = listOfNotNull(name, rtLog.time?.let { "time=$it" }, rtLog.pin?.takeIf { it != "0" }?.let { "pin=$it" },
            rtLog.cardNo?.takeIf { it.isNotEmpty() && it != "0" }?.let { "card=$it" },
            rtLog.verifyType?.let { "verifyType=$it" }).joinToString(", ")
        return listOf(EvtBuilder(code).evtDevRef(doorRef).evtAccountRef(accountRef).dev(door).data(data))
    }
}
