package z9.drivers.zkteco.omni

import org.hibernate.Session
import z9.drivers.sync.SyncStateTracker
import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.ExtUserDelete
import z9.drivers.zkteco.omni.om.records.MulCardUserDelete
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete
import z9.drivers.zkteco.omni.om.records.UserAuthorizeDelete
import z9.drivers.zkteco.omni.om.records.UserDelete
import z9.om.sync.SyncObjType

/**
 * Removing device users and their biometrics by PIN.
 */
object PinRevocation {

    /** One row of the device's user table, as the user query reply gives it. */
    data class DeviceUserRow(val pin: Int?)

    /** Biometric photo types the driver pushes (BIO:<pin>:<type>) and biodata types (BIODATA:). */
    private val BIO_PHOTO_TYPES = 2..10
    private val BIO_DATA_TYPES = listOf(9, 10)

    /**
     * The delete for a biometric's remote tag: "FP:<pin>:<fingerId>" gives a TemplateV10Delete,
     * "BIO:<pin>:<type>" a BioPhotoDelete, "BIODATA:<pin>:<type>" a BioDataDelete. Null for a null
     * or malformed tag.
     */
    fun bioDeleteForRemoteTag(remoteTag: String?): Any? {
        val (kind, pin, index) = parseBioRemoteTag(remoteTag) ?: return null
        return when (kind) {
            "FP" -> TemplateV10Delete(pin, index, null)
            "BIO" -> BioPhotoDelete(pin, index)
            else -> BioDataDelete(pin, index)
        }
    }

    fun pinOfBioRemoteTag(remoteTag: String?): Int? = parseBioRemoteTag(remoteTag)?.second

    private fun parseBioRemoteTag(remoteTag: String?): Triple<String, Int, Int>? {
        val parts = remoteTag?.split(':') ?: return null
        if (parts.size != 3 || parts[0] !in setOf("FP", "BIO", "BIODATA")) return null
        val pin = parts[1].toIntOrNull() ?: return null
        val index = parts[2].toIntOrNull() ?: return null
        return Triple(parts[0], pin, index)
    }

    /**
     * Deletes device user [pin]: command 0 is the user row, then one command per entry of
     * [bioDeletes] in order, then the pin's extuser and userauthorize rows, and its mulcarduser
     * rows in multi-card user mode. Returns the commands appended, in order.
     */
    fun deleteUser(builder: CommandBuilder, pin: Int, multiCardUserMode: Boolean, bioDeletes: List<Any>): List<TableRecordCommand> =
        buildList {
            add(builder.delete(UserDelete(pin)))
            for (bioDelete in bioDeletes) {
                add(when (bioDelete) {
                    is TemplateV10Delete -> builder.delete(bioDelete)
                    is BioPhotoDelete -> builder.delete(bioDelete)
                    is BioDataDelete -> builder.delete(bioDelete)
                    else -> throw IllegalArgumentException("not a biometric delete: $bioDelete")
                })
            }
            add(builder.delete(ExtUserDelete(pin)))
            add(builder.delete(UserAuthorizeDelete(pin)))
            if (multiCardUserMode) {
                add(builder.delete(MulCardUserDelete(pin)))
            }
        }

    /**
     * Deletes for every biometric row the driver may have pushed for [pin], for a user no sync
     * element tracks: all its fingerprint templates (pin only), and each photo and biodata type.
     */
    fun untrackedBioDeletes(pin: Int): List<Any> =
        listOf<Any>(TemplateV10Delete(pin, null, null)) +
            BIO_PHOTO_TYPES.map { BioPhotoDelete(pin, it) } +
            BIO_DATA_TYPES.map { BioDataDelete(pin, it) }

    /**
     * Rows of the user query reply. Per the push protocol each row is a line "user <k>=<v>\t…" with
     * lowercase keys (uid, cardno, pin, password, group, starttime, endtime, name, privilege…).
     * A pin that is not a number (a user made at the device) is kept as null.
     */
    fun parseDeviceUserRows(body: String): List<DeviceUserRow> =
        body.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.contains('=') }
            .map { line ->
                val fields = line.replaceFirst(Regex("^user\\s+", RegexOption.IGNORE_CASE), "")
                    .split('\t')
                    .mapNotNull { field ->
                        val eq = field.indexOf('=')
                        if (eq <= 0) null else field.substring(0, eq).trim().lowercase() to field.substring(eq + 1).trim()
                    }
                    .toMap()
                DeviceUserRow(fields["pin"]?.toIntOrNull())
            }
            .toList()

    /** The pins, once each, whose authorization is lost and whose removal is not deferred. */
    fun pinsToRemove(
        rows: List<DeviceUserRow>,
        authorizationLost: (Int) -> Boolean,
        removalDeferred: (Int) -> Boolean
    ): List<Int> =
        rows.mapNotNull { it.pin }.distinct().filter { authorizationLost(it) && !removalDeferred(it) }
}

/**
 * The object type [pin] was recorded under by this driver (holder unid in multi-card user mode,
 * cred unid otherwise), or null when this driver never pushed it.
 */
private fun pushedPinType(pushedPins: SyncStateTracker?, session: Session, pin: Int): SyncObjType? =
    listOf(SyncObjType.CRED_HOLDER, SyncObjType.CRED).firstOrNull {
        pushedPins?.getPrimarySyncStateElement(session, it, pin) != null
    }

/**
 * True when this driver pushed [pin] (the pushed-pins tracker holds it), so taking it away is the
 * driver's business. The call site gives no door here: whether the door still authorizes the user
 * is judged, with the door state, by [isPinRemovalDeferred].
 */
fun isPushedPinAuthorizationLost(pushedPins: SyncStateTracker, session: Session, driver: ZkOmniDriver, pin: Int): Boolean =
    pushedPinType(pushedPins, session, pin) != null

/**
 * True when [pin] must stay: the door still authorizes the user (its holder, in multi-card user
 * mode, or its cred opens the door), or a command for the user still awaits the device's ack.
 */
fun isPinRemovalDeferred(driver: ZkOmniDriver, doorState: DoorState, session: Session, pin: Int): Boolean {
    val type = pushedPinType(doorState.pushedPinsTracker, session, pin) ?: SyncObjType.CRED_HOLDER
    val awaitingAck = synchronized(doorState.syncUpdateSpecsByCommandId) {
        doorState.syncUpdateSpecsByCommandId.values.any { spec ->
            (listOf(spec) + spec.children).any { it.objType == type && it.objUnid == pin }
        }
    }
    return awaitingAck || driver.deviceUserAuthorized(doorState, session, pin)
}
