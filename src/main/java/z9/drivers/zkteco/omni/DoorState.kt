package z9.drivers.zkteco.omni

import java.io.Serializable
import java.util.TimeZone
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.om.dev.DevPlatform
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtPartitionRef
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType

/**
 * Everything the driver keeps for one door between requests. It lives serialized in the door
 * states store, so every field is Serializable and a changed state is written back with
 * [DoorStatesBackingStore.update].
 */
class DoorState(door: Door) : Serializable {

    companion object {
        /** The door's time zone, inherited from its parents, else the JVM default. */
        fun deviceTimeZone(door: Door): TimeZone =
            TimeZone.getTimeZone(DbFacade.getTimeZone(door, DateTimeZone.getDefault().id))
    }

    /** Rejections of one object version; parked once [count] reached the limit. */
    private class Rejection(val objVersion: Int?, var count: Int, var parked: Boolean) : Serializable

    // ===== identity and filters, from the door

    val doorRef: EvtDevRef = EvtDevRef(door)
    val doorUnid: Int = door.unid
    val logPrefix: String = DriverBase.logPrefix(door)
    val accountRef: EvtAccountRef? = door.account?.let { EvtAccountRef(it) }
    val accountUnid: Int? = accountRef?.unid
    val partitionRef: EvtPartitionRef? = door.partition?.let { EvtPartitionRef(it) }

    /** No encryption override reaches the driver, so the driver's default (false) holds. */
    val doorDisableEncryption: Boolean = false

    var deviceTimeZoneId: String? = null
        private set

    // ===== collaborators

    var syncStateTracker: SyncStateTracker = SyncStateTracker(SyncDestinationType.DEV,
        doorRef.unid.toString(), accountUnid, DevPlatform.ZK_OMNI, logPrefix)

    /** Pins this driver pushed to the device; created and opened on first use. */
    var pushedPinsTracker: SyncStateTracker? = null

    lateinit var domain2ZkOmni: Domain2ZkOmni
        private set

    val staticState = DoorStaticStateTracker()
    val doorModeConfirmation = DoorModeConfirmation()
    val expectedDeviceEvents = ExpectedDeviceEvents()
    val credHolderTypeGroupMap = CredHolderTypeGroupMap()
    val timezoneSlotMap = TimezoneSlotMap()
    val holTypeSlotMap = HolTypeSlotMap()
    val dataFormatSlotMap = DataFormatSlotMap()

    /** Specs applied when the device acknowledges their command; also the lock for itself. */
    val syncUpdateSpecsByCommandId: MutableMap<Int, SyncUpdateSpec> = HashMap()

    // ===== device command queue

    /** The next command id; ids only grow. */
    var commandId: Int = 1
    var pendingGetOptionsCommand: GetOptionsCommand? = null
    var pendingSetOptionsCommand: SetOptionsCommand? = null
    var pendingControlDeviceCommand: ControlDeviceCommand? = null
    var pendingUpgradeCommand: UpgradeCommand? = null
    var lastIssuedUpgradeCommand: UpgradeCommand? = null
    var lastIssuedUpgradeVersionNumber: String? = null
    var pendingMultiMCardCommands: String? = null
    var pendingFirstCardCommands: String? = null
    var pendingReconcileCommands: String? = null
    var pendingClockSync: Boolean = false
    var userReconcilePending: Boolean = false

    private var untrackedCommandIds: HashSet<Int>? = null
    private var authorizationReplacementCommandIds: HashSet<Int>? = null

    // ===== device and registration facts

    var registryCode: String? = null
    var sessionId: String? = null
    var firmwareVersion: String? = null
    var newVfStyles: String? = null
    var multiBioDataSupport: String? = null
    var multiBioPhotoSupport: String? = null
    var multiBioVersion: String? = null
    var multiBioCapabilitiesKnown: Boolean? = null
    var lastPing: Long? = null
    var lastWarnedDeviceModelMismatch: String? = null

    /** By "<objType>:<objUnid>". */
    private val rejections = HashMap<String, Rejection>()

    init {
        refreshTimeZone(door)
    }

    /** Ids of commands whose acks carry no sync update spec and need no warning. */
    fun untrackedCommandIds(): MutableSet<Int> =
        untrackedCommandIds ?: HashSet<Int>().also { untrackedCommandIds = it }

    /** Ids of the userauthorize DELETEs sent ahead of a re-sent device user. */
    fun authorizationReplacementCommandIds(): MutableSet<Int> =
        authorizationReplacementCommandIds ?: HashSet<Int>().also { authorizationReplacementCommandIds = it }

    /** Re-reads the door's time zone, for the options and for the user validity dates. */
    fun refreshTimeZone(door: Door) {
        val timeZone = deviceTimeZone(door)
        deviceTimeZoneId = timeZone.id
        domain2ZkOmni = Domain2ZkOmni(doorRef, timeZone, logPrefix)
    }

    // ===== rejection parking

    private fun rejectionKey(objType: SyncObjType, objUnid: Int) = "$objType:$objUnid"

    /** True while this version of the object has been refused [noteRejection]'s limit of times. */
    fun isParkedForRejection(objType: SyncObjType, objUnid: Int, objVersion: Int?): Boolean {
        val rejection = rejections[rejectionKey(objType, objUnid)] ?: return false
        return rejection.parked && rejection.objVersion == objVersion
    }

    /**
     * Counts a device refusal of this object version; another version starts the count anew.
     * Returns true when the count has just reached [maxAttempts], i.e. the object is now parked.
     */
    fun noteRejection(objType: SyncObjType, objUnid: Int, objVersion: Int?, returnValue: Int, maxAttempts: Int): Boolean {
        val key = rejectionKey(objType, objUnid)
        val rejection = rejections[key]?.takeIf { it.objVersion == objVersion }
            ?: Rejection(objVersion, 0, false).also { rejections[key] = it }
        rejection.count++
        if (logger.isDebugEnabled) {
            logger.debug(logPrefix + "noteRejection: $key version $objVersion: ${rejection.count} of $maxAttempts (Return=$returnValue)")
        }
        if (rejection.parked || rejection.count < maxAttempts) return false
        rejection.parked = true
        return true
    }

    fun clearRejection(objType: SyncObjType, objUnid: Int) {
        rejections.remove(rejectionKey(objType, objUnid))
    }

    fun clearAllRejections() {
        rejections.clear()
    }
}
