package z9.drivers.zkteco.omni

import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder.get
import io.javalin.apibuilder.ApiBuilder.path
import io.javalin.apibuilder.ApiBuilder.post
import io.javalin.http.Context
import jakarta.servlet.ServletOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Date
import java.util.LinkedHashMap
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import net.jcip.annotations.GuardedBy
import org.apache.commons.codec.digest.DigestUtils
import org.apache.logging.log4j.Logger
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.hibernate.Criteria
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.config.ZkOmniDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.commondata.CommonCredTemplates
import z9.db.commondata.CommonDoorModes
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.DevAspectStateDelta
import z9.db.devstatedelta.DoorModeDelta
import z9.db.devstatedelta.ExternalStateDelta
import z9.db.devstatedelta.PowerStateDelta
import z9.db.devstatedelta.TamperStateDelta
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.drivers.InheritedTimeZoneChanges
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.policy.ExpressionEvaluator
import z9.drivers.policy.PolicyActionContext
import z9.drivers.redis.LocalSerializingCacheImpl
import z9.drivers.sync.SyncActionType
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.ClientConfiguration
import z9.drivers.zkteco.omni.om.CommaSeparatedFormDataDeserializer
import z9.drivers.zkteco.omni.om.DeviceCmd
import z9.drivers.zkteco.omni.om.InitializeResponse
import z9.drivers.zkteco.omni.om.PostRegistryPropertyKeys
import z9.drivers.zkteco.omni.om.PropertiesSerializer
import z9.drivers.zkteco.omni.om.ZkOmniDoorDevModConfig
import z9.drivers.zkteco.omni.om.records.BioData
import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhoto
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.EventCode
import z9.drivers.zkteco.omni.om.records.FirstCard
import z9.drivers.zkteco.omni.om.records.FirstCardDelete
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.HolidayDelete
import z9.drivers.zkteco.omni.om.records.MulCardCredApiUpdate
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.drivers.zkteco.omni.om.records.MultiMCardDelete
import z9.drivers.zkteco.omni.om.records.RealTimeState
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.drivers.zkteco.omni.om.records.RtLog
import z9.drivers.zkteco.omni.om.records.TemplateV10
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete
import z9.drivers.zkteco.omni.om.records.TimeZone
import z9.drivers.zkteco.omni.om.records.TimeZoneDelete
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.drivers.zkteco.omni.om.records.WGFormatDelete
import z9.license.LicenseFacade
import z9.meta.ObjectModel
import z9.meta.intermediate.ObjRef
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.AccountLinked
import z9.om.IntUnique
import z9.om.ObjPropertyAuto
import z9.om.Partitioned
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioSampleSource
import z9.om.cred.bio.BioTechnology
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.CredPrivBinding
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.ApbMethod
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevModConfigType
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.MultiCredDoorAccessRestriction
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.state.ActivityState
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.PowerState
import z9.om.dev.state.TamperState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtNodeRef
import z9.om.policy.CredReaderDisplayPolicyAssertion
import z9.om.policy.DevAspectStatePolicyAssertion
import z9.om.policy.ElevatorFloorAccessPolicyAssertion
import z9.om.policy.Policy
import z9.om.policy.PolicyVariablePolicyAssertion
import z9.om.policy.expression.DevExpressionType
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.softwareupdate.SoftwareUpdate
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.platform.DevPlatformMgr
import z9.platform.zkteco.omni.ZkOmniSoftwareUpdateFilenameParser
import z9.presentation.SoftwareVersion
import z9.tools.Z9HealthCheck
import z9.util.Bytes
import z9.util.KeystoreUtil
import z9.util.Logging
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException
import z9.webserver.ServiceUnavailableException
import z9.xml.ControllerRef
import z9.xml.DevRef
import z9.xml.DoorRef

private const val COMMAND_ID_TO_BE_SET_LATER = 0

private const val PERIODIC_DEV_STATE_INTERVAL_MINUTES = 15

private const val REQUEST_CLAIM_WAIT_MS = 10000L

private const val TASK_CLAIM_RETRY_SECONDS = 1

/**
 * With 1-second retries, 120 attempts wait up to about two minutes.
 */
private const val TASK_CLAIM_ATTEMPTS = 120

private const val MOMENTARY_UNLOCK_CLAIM_ATTEMPTS = 10

private const val GETREQUEST_ASSEMBLY_BUDGET_MS = 3_000L

/**
 * 15 minutes, the same span as PERIODIC_DEV_STATE_INTERVAL_MINUTES.
 */
private const val REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS = 15 * 60 * 1000L

private const val DEFAULT_APB_DURATION_SECONDS = 60

internal val DEFAULT_DOOR_MODE: DoorMode = CommonDoorModes.BIO_ONLY_OR_CARD_ONLY_OR_UNIQUE_PIN()

private const val QUERY_DATA_TYPE_TABLE_DATA = "tabledata"

const val URL_PREFIX = "softwareUpdate-"

internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(ZkOmniDriver::class.java, "z9.drivers.zkteco.omni", "ZkOmniDriver")

/**
 * Driver for ZKTeco Omni door controllers, which use the Push protocol.
 *
 * Builds replies to a door's getrequest polls from pending device commands and queued sync
 * changes.
 *
 * Per-door state is passed in as [DoorState].
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase(logger) {

    /**
     * These settings are read once, when the companion object is initialised. Changing the system
     * property after that has no effect.
     */
    companion object {
        private val PLATFORM = DevPlatform.ZK_OMNI

        const val NAME = "ZKTeco Omni Driver"

        /**
         * devMod field for synthesized Door DevObjStates.
         */
        private val doorDevMod = DevMod.DOOR_ZK_OMNI

        /**
         * devPlatform field for Door objects in sync_object_state_tracker.
         * Platform passed to every SyncStateTracker this driver creates.
         * The sync state tracker is keyed on the same platform as the driver.
         */
        private val syncStateTrackerDevPlatform = DevPlatform.ZK_OMNI

        /**
         * For doors, the default if DoorOmOverride.disableEncryption is not set.
         */
        private var doorDisableEncryptionDefault = false

        /**
         * Tracks whether the device is using a feature called "Multi Card User Mode".
         * Multi Card User Mode enables assigning multiple smart cards to a single user.
         * If the device is not in this mode, then only a single smart card can be assigned
         * to a user.
         *
         * false = device is in "Single - card User mode" (only one card per user, NET field not supported)
         * true = device is in "Multi - card User mode" (multiple cards per user, NET field supported)
         *
         * When `true`, credentials are pushed as cards of their holder's device user (the PIN is
         * the credHolder unid); when `false`, each credential is its own device user (the PIN is
         * the credential unid).
         * When true, an incoming pin is read as a CredHolder unid; when false, as a Cred unid. It is
         * private, so only this class can change it.
         *
         * Feature flag: when true, creds are pushed as multi-card-user records
         * instead of as a single userTuple. When the credholder has no main card
         * (both records of the MulCardCredApiUpdate are null), the API send is
         * skipped and the sync state is written directly.
         *
         * When enabled, CredHolders without credentials that open the door are pushed as
         * device users, and revoked again once they no longer open it.
         *
         * Multi-card-per-user mode: when set, inbound FACE / PALM samples are attached to the
         * holder's own bio cred for that format (see [findOrCreateBioCred]) instead of the
         * cred the PIN resolved to.
         *
         * This sets the MulCardUserFunOn target for every door handled by this driver: "1" when true,
         * "0" when false.
         */
        private var MULTI_CARD_USER_MODE_ENABLED = true

        /**
         * Decides how bio push is sent to the device; read from the VL_BIO_PUSH_MODE_PROPERTY system property.
         * Biometric push mode, read from the `z9.zkomni.vlBioPushMode` system
         * property: BIOPHOTO_ONLY | BIODATA_ONLY | NEGOTIATED.
         * Operator-selectable policy for VL-family biometric templates. See [VlBioPushMode]
         * for semantics.
         *
         * Read once when the class is initialised. Changing the system property later has no effect on
         * running drivers.
         */
        private var VL_BIO_PUSH_MODE = vlBioPushModeFromProperty(System.getProperty(VL_BIO_PUSH_MODE_PROPERTY))

        /**
         * Being const, the value is inlined at compile time, so the VL_BIO_PUSH_MODE initializer
         * above can use it even though it is declared later.
         */
        const val VL_BIO_PUSH_MODE_PROPERTY = "z9.zkomni.vlBioPushMode"

        /**
         * Remote tag value indicating that no bio data is being sent to the device,
         * only card data.
         */
        const val HYBRID_BIO_NOT_SENT_REMOTE_TAG = "BIO_NOT_SENT"

        /**
         * Date format option used when building device user records.
         * ZK Omni date format for validity dates
         */
        private val DATE_FORMAT_OPTION = ZkOmniDateFormat.DateFormatOption.FORMAT_1_SECONDS

        /**
         * Input is trimmed and matched case-insensitively, so " hybrid " gives NEGOTIATED. A null or
         * blank value falls back to BIOPHOTO_ONLY silently. An unrecognised value falls back to it
         * with a warning.
         */
        internal fun vlBioPushModeFromProperty(propertyValue: String?): VlBioPushMode {
            val value = propertyValue?.trim()
            if (!value.isNullOrBlank()) {
                return when (value.uppercase()) {
                    "BIOPHOTO", "BIOPHOTO_ONLY", "PHOTO_ONLY" -> VlBioPushMode.BIOPHOTO_ONLY
                    "BIODATA", "BIODATA_ONLY" -> VlBioPushMode.BIODATA_ONLY
                    "NEGOTIATED", "HYBRID", "AUTO" -> VlBioPushMode.NEGOTIATED
                    else -> {
                        logger.warn(
                            "VlBioPushMode: Invalid -Dz9.zkomni.vlBioPushMode=$value; expected BIOPHOTO_ONLY, " +
                            "BIODATA_ONLY, or NEGOTIATED. Falling back to BIOPHOTO_ONLY."
                        )
                        VlBioPushMode.BIOPHOTO_ONLY
                    }
                }
            }
            return VlBioPushMode.BIOPHOTO_ONLY
        }

        @JvmStatic
        fun deviceSidePinForCred(cred: Cred): Int? {
            // In multi-card mode the PIN is the holder's unid, so all creds of one holder share
            // it. The result is null when the cred has no holder.
            return if (MULTI_CARD_USER_MODE_ENABLED) cred.credHolder?.unid else cred.unid
        }

        // Registry form parameter names
        /**
         * These keys must match the device's registry form field names exactly, including the
         * leading "~".
         */
        const val REGPARAM_DEVICE_NAME = "~DeviceName"
        const val REGPARAM_FIRMWARE_VERSION = "FirmVer"
        const val REGPARAM_NEW_VF_STYLES = "NewVFStyles"
        const val REGPARAM_MULTI_BIO_DATA_SUPPORT = "MultiBioDataSupport"
        const val REGPARAM_MULTI_BIO_PHOTO_SUPPORT = "MultiBioPhotoSupport"
        const val REGPARAM_MULTI_BIO_VERSION = "MultiBioVersion"
    }

    /**
     * The bio-data push modes.
     * Controls how face and palm biometrics are exchanged with VL-capable ZK devices.
     * Which biometric data structures the driver pushes.
     * Selected with the `z9.zkomni.vlBioPushMode` system property.
     *
     *  - [VlBioPushMode.NEGOTIATED] - face/palm are pushed in the form the device reports it takes;
     *    biometrics the device cannot take are recorded as not sent.
     */
    enum class VlBioPushMode {
        /**
         * Face and palm biometrics via the biophoto table.
         * VL templates go only through BIO_PHOTO; inbound biodata records are skipped.
         * Always push photo (BIOPHOTO) records.
         */
        BIOPHOTO_ONLY,
        /**
         * Face and palm biometrics via the biodata table; inbound face/palm biophotos are skipped.
         * VL templates go only through BioData records.
         * Always push biodata (BIODATA) records.
         */
        BIODATA_ONLY,
        /**
         * Chosen between biophoto and biodata.
         * Both BIO_PHOTO and BioData paths are used.
         * Decide per door from the device's reported multi-biometric capabilities.
         * Only this mode turns on the hybrid-bio fields in the initialization and push responses.
         */
        NEGOTIATED
    }

    /**
     * Checked by running threads, such as the door claim renewal, to know when to stop.
     * The flag is volatile because scheduled retry tasks read it from executor threads.
     * Volatile so that a stop flag set on another thread is seen by queued tasks before they start
     * work.
     */
    @Volatile
    private var stopping: Boolean = false

    /**
     * Null until run() creates the server.
     */
    private var javalin: Javalin? = null
    /**
     * Null until run() creates it. PeriodicDevStateRunnable stops rescheduling while it is null.
     */
    private var executor: RoundRobinScheduledExecutorService? = null

    private val propertiesSerializer = PropertiesSerializer()
    /**
     * Deserializer for converting device record lines to record objects.
     * One deserializer instance serves every request handled by this driver instance.
     */
    private val recordDeserializer = RecordDeserializer()

    // sync object types this driver processes, in the order they are processed
    private val syncObjTypes: Array<SyncObjType> = arrayOf(
        SyncObjType.DATA_LAYOUT,
        SyncObjType.DATA_FORMAT,
        SyncObjType.HOL_TYPE,
        SyncObjType.HOL,
        SyncObjType.SCHED,
        SyncObjType.PRIV,
        SyncObjType.CRED_HOLDER,
        SyncObjType.CRED,
        SyncObjType.BIO_SAMPLE_DATA
    )

    // sync object sub types this driver accepts
    /**
     * Subtypes synced in addition to the types above.
     */
    private val syncObjSubTypes: Set<SyncObjSubType> = setOf(
        SyncObjSubType.CRED_DOOR, // Indicates syncing the CRED_DOOR_OM_DATA
        SyncObjSubType.DATA_FORMAT_BINARY // Indicates syncing the binary DATA_FORMAT_OM_BINARY_DATA
    )

    // max sync state elements taken per poll for each sync object type
    /**
     * Every type in syncObjTypes has an entry here; a type added there needs a value here too.
     */
    private val maxChanges: Map<SyncObjType, Int> = mapOf(
        SyncObjType.DATA_LAYOUT to 50,
        SyncObjType.DATA_FORMAT to 50,
        SyncObjType.HOL_TYPE to 3,
        SyncObjType.HOL to 100,
        SyncObjType.SCHED to 50,
        SyncObjType.PRIV to 50,
        SyncObjType.CRED to 100,
        SyncObjType.CRED_HOLDER to 100,
        SyncObjType.BIO_SAMPLE_DATA to 50
    )

    /**
     * Built from syncObjTypes during construction, so this must stay declared after syncObjTypes.
     * Moved above it, the array would still be null when read.
     */
    private val syncObjTypesWithLinked: Set<SyncObjType> = buildSyncObjTypesWithLinked(syncObjTypes)

    /**
     * Backing store of DevObjState's for doors, kept in the distributed cache.
     */
    internal lateinit var doorStatesBackingStore: DoorStatesBackingStore
    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor

    /**
     * Door claims held by this driver instance, renewed on their own thread.
     */
    internal lateinit var doorClaims: DoorClaims

    // soft wall-time budget for assembling a single getrequest reply
    /**
     * Time budget in milliseconds for assembling a getrequest response.
     */
    internal var getRequestAssemblyBudgetMs: Long = GETREQUEST_ASSEMBLY_BUDGET_MS

    private lateinit var healthCheckHandler: HealthCheckHandler

    /**
     * Serial numbers of devices that sent requests but are not recognized.
     * Used as a weak Set - serial numbers for which there have been no references are candidates to be gc'd.
     *
     * Cache for keeping track of unknown serial numbers, so that we can avoid spamming the logs with unknown serial number
     * errors. Each time we see a new unknown serial number, we log an info message. If we see it again, we will log a
     * trace message instead.
     *
     * Only the first report of a serial number adds a new event record to the database.
     */
    @GuardedBy("unknownSerialNumbers")
    private val unknownSerialNumbers = WeakHashMap<String, Int>()

    /**
     * Number of unknown serial numbers reported so far.
     */
    private var unknownSerialNumbersReported: Int = 0

    /**
     * Upper bound for unknownSerialNumbersReported over the life of this driver instance.
     */
    private val MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL: Int = 500

    /**
     * Placeholder object version for schedules, which have no version field on the device.
     */
    private val SCHED_PLACEHOLDER_OBJ_VERSION: Int = -1

    /**
     * Omni device type for access control devices.
     */
    private val DEVICE_TYPE_ACC = "acc"

    /***
     * We track one-time warnings if a mode (e.g. BOTH FP & FACE) is configured on a reader that's not supported by Z9
     * **/
    @GuardedBy("unsupportedModeReported")
    private val unsupportedModeReported: MutableMap<String, String> = LinkedHashMap<String, String>()

    // How many rejected attempts to allow
    private val MAX_REJECTED_ATTEMPTS: Int = 3

    /**
     * Startup order: platform checks, shared state and door claims, web server, claim renewal, then
     * executor and dev state tasks.
     */
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        // License and platform checks
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        // Both platform checks run before any field, thread or server is set up.
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)

        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)
        healthCheckHandler = daemonGlobals.healthCheckHandler
        // Without a distributed cache, door states go to a local in-process cache.
        doorStatesBackingStore = DoorStatesBackingStoreImpl_DistributedCache(daemonGlobals.driverCoordinator.distributedCache ?: LocalSerializingCacheImpl())

        driverManagedStateDistributor = daemonGlobals.driverCoordinator.getDriverManagedStateDistributor(PLATFORM, javaClass.name)
        // stopping is passed as a lambda, not a value, so the renewal thread reads the current
        // volatile flag on each check instead of the false it held at construction.
        doorClaims = DoorClaims(driverManagedStateDistributor, stopping = { stopping })

        // With no driver section in the daemon config, defaults are used, including the HTTP port
        // fallback and one executor thread.
        val driverConfig = daemonGlobals.daemonConfig.zkOmniDriverConfig ?: ZkOmniDriverConfig()

        var listenPort = 0
        // A val assigned once in each branch; it is used only in the startup log line.
        val scheme: String

        driverConfig.webServerConfig.let {
            // A listenPort of 0 means unset and becomes 7100. The same port is used for the HTTPS
            // connector and for start() below.
            listenPort = if (it.listenPort != 0) it.listenPort else 7100
            if (it.isUseHttps) {
                scheme = "https"
                it.keystoreConfig.let { keyStoreConfig ->
                    if (keyStoreConfig == null)
                        // A missing keystoreConfig or keystore path stops startup here, before any
                        // Javalin instance is created.
                        throw Exception("useHttps=true, but no keystoreConfig")
                    val keyStorePath = keyStoreConfig.keystore ?: throw Exception("useHttps=true, but no keystore")
                    val keyStorePassword = keyStoreConfig.keystorePassword
                    // Must run before Jetty opens keyStorePath on start, so a first run with no
                    // keystore file still starts.
                    KeystoreUtil.generateKeystoreIfMissing(keyStoreConfig)

                    //Configure SSL with keystore
                    val sslContextFactory = SslContextFactory.Server()
                    sslContextFactory.keyStorePath = keyStorePath
                    sslContextFactory.keyStorePassword = keyStorePassword

                    // Customize HTTP configuration
                    val httpConfig = HttpConfiguration()
                    httpConfig.securePort = listenPort
                    httpConfig.secureScheme = "https"

                    // Add SNI host check customizer
                    val customizer = SecureRequestCustomizer()
                    // Jetty's SNI host check would reject TLS requests whose SNI name does not
                    // match the certificate. With it off, devices that reach the server by IP
                    // address or another host name are still served.
                    customizer.isSniHostCheck = false // Disable SNI host check.
                    httpConfig.addCustomizer(customizer)

                    this.javalin = Javalin.create { javalinConfig ->
                        javalinConfig.startup.showJavalinBanner = false

                        javalinConfig.jetty.port = listenPort

                        // Add an HTTPS connector that listens on the specified port
                        javalinConfig.jetty.addConnector { server, _ ->
                            // Configure ServerConnector with SSL and HTTP/1.1 connection factory
                            val sslConnector = ServerConnector(
                                server,
                                SslConnectionFactory(sslContextFactory, "http/1.1"),
                                HttpConnectionFactory(httpConfig)
                            )
                            sslConnector.port = listenPort
                            sslConnector
                        }

                        javalinConfig.routes.apiBuilder {
                            path("iclock") {
                                /*  ADMS/PUSH REQUESTS */
                                path("cdata") {
                                    get { ctx -> handleGetCData(ctx) }
                                    post { ctx -> handlePostCData(ctx) }
                                }
                                path("registry") {
                                    post { ctx -> handlePostRegistry(ctx) }
                                }
                                path("push") {
                                    post { ctx -> handlePush(ctx) }
                                }
                                path("ping") {
                                    get { ctx -> handleGetPing(ctx) }
                                }
                                /*  DRIVER REQUESTS */
                                path("rtdata") {
                                    get { ctx -> handleGetRtData(ctx) }
                                }
                                path("getrequest") {
                                    get { ctx -> handleGetRequest(ctx) }
                                }
                                path("devicecmd") {
                                    post { ctx -> handleDeviceCmd(ctx) }
                                }
                                path("querydata") {
                                    post { ctx -> handlePostQueryData(ctx) }
                                }
                                path("file") {
                                    get { ctx -> handleGetFile(ctx) }
                                }
                                path("health-check") {
                                    get { ctx -> handleGetHealthCheck(ctx) }
                                }
                            }
                        }

                        // Javalin uses the closest matching handler, so HttpStatusCodeException
                        // keeps its own status and message. Any other exception falls through to
                        // the generic 500 handler.
                        javalinConfig.routes.exception(HttpStatusCodeException::class.java) { e, ctx ->
                            ctx.status(e.statusCode).result(e.message ?: "")
                        }
                        javalinConfig.routes.exception(Exception::class.java) { e, ctx ->
                            logger.error("Unhandled exception: ${ctx.method()} ${ctx.path()}", e)
                            ctx.status(500).result("Internal server error")
                        }
                        // The method, path and query parameters are logged so that requests to
                        // routes not listed above can be traced.
                        javalinConfig.routes.error(404) { ctx ->
                            logger.warn("Unhandled request: ${ctx.method()} ${ctx.path()} - ${ctx.queryParamMap()}")
                            ctx.status(404).result("Not found")
                        }
                    }
                }
            } else {
                scheme = "http"
                this.javalin = Javalin.create { javalinConfig ->
                    javalinConfig.startup.showJavalinBanner = false

                    javalinConfig.routes.apiBuilder {
                        path("iclock") {
                            /*  ADMS/PUSH REQUESTS */
                            path("cdata") {
                                get { ctx -> handleGetCData(ctx) }
                                post { ctx -> handlePostCData(ctx) }
                            }
                            path("registry") {
                                post { ctx -> handlePostRegistry(ctx) }
                            }
                            path("push") {
                                post { ctx -> handlePush(ctx) }
                            }
                            path("ping") {
                                get { ctx -> handleGetPing(ctx) }
                            }
                            /*  DRIVER REQUESTS */
                            path("rtdata") {
                                get { ctx -> handleGetRtData(ctx) }
                            }
                            path("getrequest") {
                                get { ctx -> handleGetRequest(ctx) }
                            }
                            path("devicecmd") {
                                post { ctx -> handleDeviceCmd(ctx) }
                            }
                            path("querydata") {
                                post { ctx -> handlePostQueryData(ctx) }
                            }
                            path("file") {
                                get { ctx -> handleGetFile(ctx) }
                            }
                            path("health-check") {
                                get { ctx -> handleGetHealthCheck(ctx) }
                            }
                        }
                    }

                    javalinConfig.routes.exception(HttpStatusCodeException::class.java) { e, ctx ->
                        ctx.status(e.statusCode).result(e.message ?: "")
                    }
                    javalinConfig.routes.exception(Exception::class.java) { e, ctx ->
                        logger.error("Unhandled exception: ${ctx.method()} ${ctx.path()}", e)
                        ctx.status(500).result("Internal server error")
                    }
                    javalinConfig.routes.error(404) { ctx ->
                        logger.warn("Unhandled request: ${ctx.method()} ${ctx.path()} - ${ctx.queryParamMap()}")
                        ctx.status(404).result("Not found")
                    }
                }
            }
        }

        logger.info("Starting Javalin web server, using $scheme, listening on port $listenPort")
        // Both branches above assign javalin, so the non-null assertion holds when this line is
        // reached.
        this.javalin!!.start(listenPort)
        // The renewal thread starts once the web server is up, so a failed startup leaves none
        // running; it keeps running until stopping is set.
        doorClaims.start(threadGroup, "<$NAME> door claim renewal")

        // Executor for timed tasks, spread over its threads in round-robin fashion
        val numExecutorThreads = driverConfig.numExecutorThreads ?: 1
        // The thread count is logged only when it differs from the default of 1.
        if (numExecutorThreads > 1 && logger.isDebugEnabled) {
            logger.debug("numExecutorThreads: $numExecutorThreads")
        }
        // Timed tasks are spread over numExecutorThreads threads in turn.
        this.executor = RoundRobinScheduledExecutorService(threadGroup, "<$NAME>", numExecutorThreads)
        // Door states are added before the initial dev state task is queued.
        addDoorStates()

        val executor = this.executor!!
        // The initial sweep runs right away. The periodic one is first scheduled 15 minutes later.
        executor.submit(null, InitialDevStateRunnable())

        // Start Recurring dev state sweep (every 15 minutes)
        executor.schedule(null, PeriodicDevStateRunnable(), PERIODIC_DEV_STATE_INTERVAL_MINUTES.toLong(), TimeUnit.MINUTES)
    }

    /**
     * An inner class, so it can reach the driver's executor and submitDevStateSweep.
     * Submits a dev-state sweep and reschedules itself to run again in 15 minutes.
     */
    inner class PeriodicDevStateRunnable : Runnable {
        /**
         * The reschedule sits outside the catch, so a failing sweep does not end the 15 minute
         * cycle.
         */
        override fun run() {
            // Catching here keeps a failed sweep from skipping the reschedule below, which would
            // end all later sweeps.
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }

            // Reschedules itself after each run, even one that threw, so sweeps are spaced 15
            // minutes from the end of one run to the start of the next. If executor is null, the
            // chain ends.
            executor?.schedule(null, PeriodicDevStateRunnable(), PERIODIC_DEV_STATE_INTERVAL_MINUTES.toLong(), TimeUnit.MINUTES)
        }

        private fun runSafe() {
            submitDevStateSweep()
        }
    }

    override fun stop() {
        // Set first so that retry passes running on executor threads see it (volatile) and stop
        // scheduling.
        stopping = true
        javalin?.stop()
        executor?.shutdownNow()
        // stop() may run before doorClaims was assigned.
        if (this::doorClaims.isInitialized)
                doorClaims.stop()
    }

    override fun join(millis: Int) {
        executor?.join(millis)
    }

    override fun getThreads() : List<Thread>? {
        val doorClaimsThread = if (this::doorClaims.isInitialized) doorClaims.thread() else null
        return (executor?.allThreads ?: emptyList()) + listOfNotNull(doorClaimsThread)
    }

    private fun findDoorStateByUnid(doorUnid: Int): DoorState? {
        return doorStatesBackingStore.get(doorUnid)
    }

    private fun getOnlineDoorStateByUnid(doorUnid: Int): DoorState {
        return findDoorStateByUnid(doorUnid) ?: throw Exception("DoorState not found for unid=$doorUnid")
    }

    private fun addDoorStates(attempt: Int = 1, onlyDoorUnids: Set<Int>? = null) {
        if (logger.isTraceEnabled())
            logger.trace("addDoorStates")
        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            var totalCount = 0
            var addedCount = 0
            var exceptionCount = 0
            // Doors that were held elsewhere when their turn came
            val busyDoorUnids = mutableSetOf<Int>()

            val criteria = session.createCriteria(Door::class.java)
                    .add(Restrictions.eq(ObjPropertyAuto.Door.devPlatform.propertyName, PLATFORM))
                    .add(Restrictions.eq(ObjPropertyAuto.Door.enabled.propertyName, true))
            // Null means every enabled door on this platform. Retries narrow the query to the
            // doors that were busy.
            onlyDoorUnids?.let { criteria.add(Restrictions.`in`("unid", it)) }
            val doors = criteria.list() as List<Door>
            for (door in doors) {
                try {
                    if (servicedByThisDriver(door)) {
                        ++totalCount
                        when (addDoorState(door, session)) {
                            true -> {
                                ++addedCount
                            }
                            false -> {}
                            // null: door is busy -- held by another instance or driver.
                            // Try it again later.
                            null -> busyDoorUnids += door.unid
                        }
                    }
                } catch (e: Exception) {
                    // A failure on one door is counted and logged, and the loop goes on with the
                    // rest. The single commit after the loop still runs.
                    logger.warn(DriverBase.logPrefix(door) + "addDoorState failed for " + DoorRef(door) + ": " + e, e)
                    ++exceptionCount
                }
            }
            DbFacade.flushAndCommit(session)
            logger.info("addDoorStates: added " + addedCount + " DoorStates")
            if (exceptionCount > 0)
                logger.warn("addDoorStates: failed to add " + exceptionCount + " DoorStates")
            if (busyDoorUnids.isNotEmpty()) {
                // Setting stopping ends the retry chain, so a stopping driver schedules no further
                // passes.
                if (attempt < TASK_CLAIM_ATTEMPTS && !stopping) {
                    // Busy doors are tried again 1 s later, and only those doors (onlyDoorUnids),
                    // for at most 120 attempts, about two minutes. The set is never empty here, so
                    // the retry's `in` restriction always has values. With no executor, nothing is
                    // scheduled.
                    executor?.schedule(null, {
                        addDoorStates(attempt + 1, busyDoorUnids) },
                        TASK_CLAIM_RETRY_SECONDS.toLong(),
                        TimeUnit.SECONDS)
                } else {
                    logger.warn(
                            "addDoorStates: ${busyDoorUnids.size} door(s) still busy after $attempt " +
                                    "attempts; the next rescan adds them")
                }
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun servicedByThisDriver(dev: Dev): Boolean {
        return dev.devMod == DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER ||
               dev.devMod == DevMod.DOOR_ZK_OMNI ||
               dev.devMod == DevMod.DOOR_ZK_OMNI_AC20 ||
               dev.devMod == DevMod.DOOR_ZK_OMNI_AC30
    }

    /**
     * Create a DoorState for a door on this driver if not already added. Also prepares the
     * initial Get Options command.
     *
     * The result is tri-state:
     *   - `true`  -- DoorState created
     *   - `false` -- DoorState already existed (covers concurrent creation)
     *   - `null`  -- door is busy: held by another instance or driver. The caller tries
     *               again later.
     */
    private fun addDoorState(door: Door, session: Session): Boolean? {
        val doorUnid = door.unid
        if (doorStatesBackingStore.contains(doorUnid))
            return false
        val doorRef = EvtDevRef(door)
        val methodName = "addDoorState"
        // Don't wait on the door claim: another instance or driver may hold it for a
        // while. The caller tries again.
        if (!doorClaims.claim(doorRef, methodName, 0)) {
            logger.info(
                    methodName + ": door busy, held by " +
                            (doorClaims.describeHolder(doorUnid) ?: "another instance") +
                            "; will try again: " + doorRef)
            return null
        }
        try {
            // Someone else may have created the DoorState while we claimed the door
            if (doorStatesBackingStore.contains(doorUnid)) {
                if (logger.isTraceEnabled())
                    logger.trace("addDoorState: already added: " + DoorRef(door))
                return false
            }
            createDoorState(door, session)
            return true
        } finally {
            // Released on every path, including when createDoorState throws.
            doorClaims.release(doorRef, methodName)
        }
    }

    private fun createDoorState(door: Door, session: Session): DoorState {
        logger.info("addDoorState: adding: " + DoorRef(door))
        DbFacade.beginTransactionIfNotActive(session)
        val doorState = DoorState(door)
        doorState.syncStateTracker.open(session)
        setInitialGetOptionsCommand(doorState)
        // Committed before the DoorState goes into the store. If the commit throws, the store
        // never holds a DoorState whose tracker was not persisted.
        DbFacade.flushAndCommit(session)
        // A new transaction is opened so the caller's session is still in a transaction for its
        // own later flushAndCommit.
        DbFacade.beginTransactionIfNotActive(session)
        doorStatesBackingStore.put(doorState)
        return doorState
    }

    private fun findOrAddDoorState(door: Door, session: Session): DoorState? {
        val doorUnid = door.unid
        // No claim is taken here. In both handlers a non-null door has already passed
        // verifyClaimedDoor, so the request holds this door's claim.
        return findDoorStateByUnid(doorUnid)
                ?: if (servicedByThisDriver(door) && door.enabled)
                    createDoorState(door, session)
                else
                    null
    }

    private fun setInitialGetOptionsCommand(doorState: DoorState) {
        doorState.pendingGetOptionsCommand = initialGetOptionsCommand()
        // Cleared so that the Get is the only pending options command for a new DoorState.
        doorState.pendingSetOptionsCommand = null
    }

    private fun initialGetOptionsCommand(): GetOptionsCommand {
        return GetOptionsCommand(
            COMMAND_ID_TO_BE_SET_LATER,
            "FirmVer,~SerialNumber,MachineTZ,MachineTZFunOn,DaylightSavingTimeOn,DLSTMode,DateFmtFunOn," +
                    "Door1InTimeAPB,Door1MultiCardOpenDoor,Door1FirstCardOpenDoor,Door1VerifyType,NewVFStyles,MulCardUserFunOn" +
                    if (VL_BIO_PUSH_MODE == VlBioPushMode.NEGOTIATED)
                        ",MultiBioDataSupport,MultiBioPhotoSupport,MultiBioVersion"
                    else ""
        )
    }

    private fun handleGetHealthCheck(ctx: Context) {
        ctx.status(healthCheckHandler.handleGetHealthCheck(logger))
    }

    private fun claimDoorForRequest(serialNumber: String,
                                    methodName: String,
                                    waitMs: Long = REQUEST_CLAIM_WAIT_MS): EvtDevRef? {
        // Returns null only when no door has this serial number. The caller then goes on without a
        // claim.
        val (doorRef, logPrefix) = findDoorRefBySerialNumber(serialNumber) ?: return null
        if (doorClaims.claim(doorRef, methodName, waitMs))
            return doorRef
        logger.warn(logPrefix + methodName + ": Unable to claim DoorState for " + doorRef +
                " within " + waitMs + " ms, held by " +
                (doorClaims.describeHolder(doorRef.unid) ?: "another instance"))
        // Reached after waiting up to waitMs (10 s by default) without getting the claim.
        throw ServiceUnavailableException("$methodName: Unable to claim DoorState for $doorRef")
    }

    // Looks up the door by its serial number (externalId) in a short-lived session
    private fun findDoorRefBySerialNumber(serialNumber: String): Pair<EvtDevRef, String>? {
        val lookupSession = dbFacade.openSession()
        try {
            val door = DbFacade.findDevByExternalId(
                    lookupSession, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
                    ?: return null
            return EvtDevRef(door) to DriverBase.logPrefix(door)
        } finally {
            dbFacade.closeSession(lookupSession)
        }
    }

    /** Opens the request session, releasing the claim if opening the session fails. */
    private fun openSessionOrRelease(claimedDoorRef: EvtDevRef?,
                                     methodName: String): Session {
        var opened = false
        try {
            // If opening the session throws, the handler's finally is never reached, so the claim
            // is released here to keep it from being held forever.
            return dbFacade.openSession().also { opened = true }
        } finally {
            if (!opened && claimedDoorRef != null)
                doorClaims.release(claimedDoorRef, methodName)
        }
    }

    /**
     * Claims the door for a task without waiting. If the door is busy -- held by another
     * instance or driver -- schedules the task again in 1 s, until maxAttempts is reached.
     * Returns true if the door was claimed.
     */
    private fun claimDoorForTask(doorRef: EvtDevRef,
                                 methodName: String,
                                 logPrefix: String,
                                 task: Runnable,
                                 attempt: Int,
                                 maxAttempts: Int = TASK_CLAIM_ATTEMPTS): Boolean {
        if (doorClaims.claim(doorRef, methodName, 0))
            return true
        val holder = doorClaims.describeHolder(doorRef.unid) ?: "another instance"
        if (attempt < maxAttempts && !stopping) {
            if (logger.isDebugEnabled)
                logger.debug(logPrefix + methodName + ": door busy, held by " + holder +
                        "; trying again in 1 s (attempt " + attempt + "): " + doorRef)
            // The task is scheduled again as given. To reach maxAttempts, the task must call back
            // with attempt + 1. With the default of 120, the gap is 1 s for about two minutes.
            executor?.schedule(doorRef.unid, logPrefix, task, TASK_CLAIM_RETRY_SECONDS.toLong(), TimeUnit.SECONDS)
        } else {
            logger.warn(logPrefix + methodName + ": door still busy after " + attempt +
                    " attempts, held by " + holder + "; giving up: " + doorRef)
        }
        return false
    }

    // The serial number may now belong to another Door than the one that was claimed;
    // if so, give up rather than work on a door that isn't claimed
    private fun verifyClaimedDoor(door: Door?,
                                  claimedDoorRef: EvtDevRef?,
                                  serialNumber: String,
                                  methodName: String) {
        // This also covers claimedDoorRef == null. A door that appeared after the claim lookup
        // found none is rejected as well.
        if (door != null && door.unid != claimedDoorRef?.unid) {
            logger.warn(DriverBase.logPrefix(door) + methodName + ": claimed " + claimedDoorRef +
                            ", but serial number " + serialNumber + " is now " + EvtDevRef(door))
            throw ServiceUnavailableException(
                "$methodName: Unable to claim DoorState for ${EvtDevRef(door)}")
        }
    }

    private fun handleGetCData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        val options = ctx.queryParam("options")
        val table = ctx.queryParam("table")
        val tableName = ctx.queryParam("tablename")
        val methodName = "handleGetCData"
        if (serialNumber == null) {
            ctx.status(400).result("Missing SN parameter")
            return
        }
        // Claim the door so that no one else works on it meanwhile
        val claimedDoorRef = claimDoorForRequest(serialNumber, methodName)

        // The claim may be null when no door matched the serial number. openSessionOrRelease then
        // has nothing to release.
        val session = openSessionOrRelease(claimedDoorRef, methodName)
        try {
            var logPrefix = ""
            val door = DbFacade.findDevByExternalId(
                    session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR)
                    as Door?
            if (door != null)
                logPrefix = DriverBase.logPrefix(door)

            val doorRef = door?.let{ EvtDevRef(it) }
            // Must run before findOrAddDoorState, which creates state only under this request's
            // claim.
            verifyClaimedDoor(door, claimedDoorRef, serialNumber, methodName)
            val doorState = door?.let{findOrAddDoorState(it, session)}
            if (door == null) {
                logger.info(logPrefix + "handleGetCData: Door not found with externalId=" + serialNumber)
            }
            else if (doorState == null){
                logger.warn(logPrefix + "handleGetCData: DoorState not found for " + doorRef +
                        " with externalId=" + serialNumber)
            } else {
                logPrefix = doorState.logPrefix
                logger.info(logPrefix + methodName)
            }

            // Table requests
            if (table != null) {
                // Table requests still go ahead when door or doorState is null. The handler gets
                // them as null.
                doHandleGetTableRequest(ctx, session, door, doorState, logPrefix, table, tableName)
                return
            }

            when (options) {
                "all" -> {
                    // Only the access control protocol mode is supported
                    val deviceType = ctx.queryParam("DeviceType")
                    // A missing DeviceType is accepted. Only a value other than DEVICE_TYPE_ACC is
                    // refused.
                    if (deviceType != null && deviceType != DEVICE_TYPE_ACC) {
                        reportUnsupportedProtocolMode(session, door, logPrefix, serialNumber,
                                deviceType, ctx.queryParam("pushver"), methodName)
                        ctx.status(400).result("registry=error\nError=Unsupported protocol mode")
                        // Committed so that whatever reportUnsupportedProtocolMode wrote is kept
                        // despite the early return.
                        DbFacade.flushAndCommitIfTransactionActive(session)
                        return
                    }
                    doHandleInitializationRequest(ctx, session, door, doorState, logPrefix, serialNumber)
                }
                else -> ctx.status(400).result("Invalid options parameter")
            }
            // The store is updated before the commit, and only when a DoorState exists.
            doorState?.let{doorStatesBackingStore.update(doorState)}
            DbFacade.flushAndCommitIfTransactionActive(session)
         } finally {
            // The claim is released before the session closes, on every path, including early
            // returns and exceptions.
            claimedDoorRef?.let { doorClaims.release(it, methodName) }
            dbFacade.closeSession(session)
        }
    }

    private fun handlePostCData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        val options = ctx.queryParam("options")
        val table = ctx.queryParam("table")
        val tableName = ctx.queryParam("tablename")
        val methodName = "handlePostCData"
        if (serialNumber == null) {
            ctx.status(400).result("Missing SN parameter")
            return
        }
        val claimedDoorRef = claimDoorForRequest(serialNumber, methodName)

        val session = openSessionOrRelease(claimedDoorRef, methodName)
        try {
            var logPrefix = ""
            val door = DbFacade.findDevByExternalId(
                    session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door != null)
                logPrefix = DriverBase.logPrefix(door)

            val doorRef = door?.let{ EvtDevRef(it) }
            verifyClaimedDoor(door, claimedDoorRef, serialNumber, methodName)
            if (door == null) {
                logger.info(logPrefix + "handleCData: Door not found with externalId=" + serialNumber)
                // Unlike GET, a POST for an unknown or unserviced door answers 503 and does no
                // table work.
                ctx.status(503).result("Device not available")
                return
            }

            val doorState = findOrAddDoorState(door, session)
            if (doorState == null) {
                logger.warn(logPrefix + "handleCData: DoorState not found for " + doorRef +
                        " with externalId=" + serialNumber)
                ctx.status(503).result("Device not available")
                return
            }

            logPrefix = doorState.logPrefix
            logger.info(logPrefix + "handleCData: " + DoorRef(door))

            // Table requests
            if (table != null) {
                doHandlePostTableRequest(ctx, session, door, doorState, logPrefix, table, tableName)
                doorStatesBackingStore.update(doorState)
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            // A POST without a table is refused whatever options says.
            ctx.status(400).result("No table specified for POST cdata: " + options)
        } finally {
            claimedDoorRef?.let { doorClaims.release(it, methodName) }
            dbFacade.closeSession(session)
        }
    }

    private fun handlePostRegistry(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")

        // Deserialize form data using custom deserializer
        val deserializer = CommaSeparatedFormDataDeserializer()
        // No claim or session exists yet, so a bad body can return at once with nothing to
        // release.
        val registryParams = try {
            deserializer.deserialize(ctx.body())
        } catch (e: Exception) {
            logger.warn("handlePostRegistry: serialNumber=$serialNumber: Unable to deserialize form data: $e", e)
            // Error bodies use key=value lines split by "\n", as in the registry reply format.
            ctx.status(400).result("registry=error\nError=Unable to deserialize form data")
            return
        }

        // Keys the device did not send come back null and are rejected by the blank checks below.
        val deviceName = registryParams[REGPARAM_DEVICE_NAME]
        val firmwareVersion = registryParams[REGPARAM_FIRMWARE_VERSION]

        if (serialNumber.isNullOrBlank() || deviceName.isNullOrBlank()) {
            if (serialNumber.isNullOrBlank()) logger.warn("handlePostRegistry: Missing SN parameter")
            if (deviceName.isNullOrBlank()) logger.warn("handlePostRegistry: Missing DeviceName parameter")
            logger.warn("handlePostRegistry: Missing one or more required parameters")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        val operation = "handlePostRegistry"
        // The claim is taken before the session opens and is released in the finally block, so
        // every return below this point gives it back.
        val claimedDoorRef = claimDoorForRequest(serialNumber, operation)
        val session = openSessionOrRelease(claimedDoorRef, operation)
        try {
            // Stays empty when no door matches, so early log lines carry no door prefix.
            var logPrefix: String = ""
            val door: Door? = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door != null) logPrefix = DriverBase.logPrefix(door)

            val doorRef = if (door != null) EvtDevRef(door) else null

            // Runs before the null check, so it also sees the case where no door matches the
            // serial number.
            verifyClaimedDoor(door, claimedDoorRef, serialNumber, operation)

            if (door == null) {
                logger.info("${logPrefix}handlePostRegistry: Door not found with externalId=$serialNumber")
                handleUnknownDoor(serialNumber, session, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                // Commits on the not-found path too, so whatever handleUnknownDoor wrote through
                // this session is kept.
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            // Find or create DoorState
            val doorState = findOrAddDoorState(door, session)

            if (doorState == null) {
                logger.warn("${logPrefix}handlePostRegistry: DoorState not found for $doorRef with externalId=$serialNumber")
                // 503 rather than 400: the door exists, but it has no DoorState to work with.
                ctx.status(503).result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val logPrefixWithDoorState = doorState.logPrefix
            logger.info("${logPrefixWithDoorState}handlePostRegistry: ${DoorRef(door)}: ${ctx.body()}")

            // Update registered firmware signals from registry handshake.
            // NewVFStyles is only updated when the device sends it.
            val newVfStyles = registryParams[REGPARAM_NEW_VF_STYLES]
            if (!newVfStyles.isNullOrBlank()) doorState.newVfStyles = newVfStyles
            // MultiBio* capabilities are passed on even when absent.
            updateMultiBioCapabilities(session,
                doorState,
                registryParams[REGPARAM_MULTI_BIO_DATA_SUPPORT],
                registryParams[REGPARAM_MULTI_BIO_PHOTO_SUPPORT],
                registryParams[REGPARAM_MULTI_BIO_VERSION]
            )
            // Logs the values after the update, so absent MultiBio* keys show up here as whatever
            // updateMultiBioCapabilities stored.
            logger.info("${logPrefixWithDoorState}handlePostRegistry: firmwareVersion=$firmwareVersion MultiBioDataSupport=${doorState.multiBioDataSupport} MultiBioPhotoSupport=${doorState.multiBioPhotoSupport} MultiBioVersion=${doorState.multiBioVersion}")

            // Delegate to the registry handler
            doHandlePostRegistry(ctx, session, door, doorState, logPrefixWithDoorState, deviceName, firmwareVersion)

            // Update door state cache
            doorStatesBackingStore.update(doorState)

            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            // The claim is released before the session is closed, on both success and error paths.
            if (claimedDoorRef != null) doorClaims.release(claimedDoorRef, operation)
            dbFacade.closeSession(session)
        }
    }

    private fun handleGetFile(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        val urlParam = ctx.queryParam("url")

        if (serialNumber.isNullOrBlank() || urlParam.isNullOrBlank()) {
            logger.warn("handleGetFile: missing SN or url query param: SN=$serialNumber url=$urlParam")
            ctx.status(400).result("Missing required parameters")
            return
        }

        // Only software update downloads are served by this handler; any other url value gets 400.
        if (!urlParam.startsWith(URL_PREFIX)) {
            logger.warn("handleGetFile: unexpected url shape (does not start with softwareUpdate-): $urlParam")
            ctx.status(400).result("Unrecognized url")
            return
        }
        // Strip the fixed "softwareUpdate-" prefix to get the unid portion.
        val unidStr = urlParam.substring(URL_PREFIX.length)
        // "softwareUpdate-42" gives 42; "softwareUpdate-" leaves "" and "softwareUpdate-abc"
        // leaves "abc", and both give null and a 400.
        val softwareUpdateUnid = unidStr.toIntOrNull()
        if (softwareUpdateUnid == null) {
            logger.warn("handleGetFile: could not parse SoftwareUpdate unid from url=$urlParam")
            ctx.status(400).result("Unrecognized url")
            return
        }

        // Validate: the requested SoftwareUpdate must match the UPGRADE last issued to this
        // door. We can't trust the SN alone.
        val session = dbFacade.openSession()
        try {
            val door: Door? = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door == null) {
                logger.warn("handleGetFile: door not found for SN=$serialNumber")
                ctx.status(404).result("Device not found")
                return
            }
            val logPrefix = DriverBase.logPrefix(door)

            // Looks up the state without creating one: a download never adds DoorState, takes no
            // door claim and writes nothing, so the session is only closed.
            val doorState = findDoorStateByUnid(door.unid!!)
            if (doorState == null) {
                logger.warn("${logPrefix}handleGetFile: DoorState not found for SN=$serialNumber")
                ctx.status(503).result("Device not available")
                return
            }

            val lastIssued = doorState.lastIssuedUpgradeCommand
            // The device names the file itself, so the SN alone is not enough. Only the
            // SoftwareUpdate in this door's last issued UPGRADE is served; any other unid, or no
            // issued UPGRADE, gets 404.
            if (lastIssued == null || lastIssued.softwareUpdateUnid != softwareUpdateUnid) {
                logger.warn("${logPrefix}handleGetFile: no recently-issued UPGRADE matches softwareUpdateUnid=$softwareUpdateUnid (lastIssued=${lastIssued?.softwareUpdateUnid}). Refusing to serve firmware to avoid cross-door leakage.")
                ctx.status(404).result("No matching pending upgrade")
                return
            }

            val softwareUpdate = session.get(SoftwareUpdate::class.java, softwareUpdateUnid)
            if (softwareUpdate == null) {
                logger.warn("${logPrefix}handleGetFile: SoftwareUpdate $softwareUpdateUnid not found in DB")
                ctx.status(404).result("SoftwareUpdate not found")
                return
            }

            // Build the on-disk file path: <root>/<path>/<filename>.
            val softwareUpdateConfig = daemonGlobals!!.daemonConfig.softwareUpdateConfig
            // With no configured path, a relative "swupdates" folder is used. Root "swupdates",
            // path "fw" and filename "a.bin" give swupdates/fw/a.bin.
            val folderRoot = softwareUpdateConfig?.softwareUpdatePath ?: "swupdates"
            // A blank stored path falls back to the per-update default folder.
            val pathPart = if (softwareUpdate.path.isNullOrBlank()) SoftwareUpdate.getDefaultPath(softwareUpdate) else softwareUpdate.path
            val file = File(File(folderRoot, pathPart), softwareUpdate.filename)

            if (!file.isFile) {
                logger.warn("${logPrefix}handleGetFile: file not on disk: ${file.absolutePath}")
                ctx.status(404).result("File not on disk")
                return
            }

            logger.info("${logPrefix}handleGetFile: streaming ${file.length()} bytes from ${file.absolutePath} to SN=$serialNumber")
            ctx.contentType("application/octet-stream")
            // Headers must be set before the first body byte is written to the output stream.
            ctx.header("Content-Length", file.length().toString())
            val output: ServletOutputStream = ctx.outputStream()
            // Closes only the file stream. The servlet output stream is flushed below but left
            // open.
            FileInputStream(file).use { input ->
                input.copyTo(output)
            }
            output.flush()
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun handlePush(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")

        if (serialNumber.isNullOrBlank()) {
            logger.warn("handlePush: Missing SN parameter")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        val operation = "handlePush"
        val claimedDoorRef = claimDoorForRequest(serialNumber, operation)
        val session = openSessionOrRelease(claimedDoorRef, operation)
        try {
            // Stays empty when no door matches, so early log lines carry no door prefix.
            var logPrefix: String = ""
            val door: Door? = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door != null) logPrefix = DriverBase.logPrefix(door)

            val doorRef = if (door != null) EvtDevRef(door) else null

            verifyClaimedDoor(door, claimedDoorRef, serialNumber, operation)

            if (door == null) {
                logger.info("${logPrefix}handlePush: Door not found with externalId=$serialNumber")
                handleUnknownDoor(serialNumber, session, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val doorState = findOrAddDoorState(door, session)

            if (doorState == null) {
                logger.warn("${logPrefix}handlePush: DoorState not found for $doorRef with externalId=$serialNumber")
                ctx.status(503).result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val logPrefixWithDoor = doorState.logPrefix
            logger.info("${logPrefixWithDoor}handlePush: ${DoorRef(door)}")

            // Delegate the push data to the push handler
            doHandlePush(ctx, session, door, doorState, logPrefixWithDoor)

            doorStatesBackingStore.update(doorState)

            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) doorClaims.release(claimedDoorRef, operation)
            dbFacade.closeSession(session)
        }
    }

    /**
     * Formats the standard (non-DST) offset of the door's time zone for the device.
     */
    private fun targetMachineTz(door: Door): String {
        val tzId = DbFacade.getTimeZone(door, DateTimeZone.getDefault().id)
        // Standard offset only, so the daylight saving shift is never included. For
        // America/New_York this is -18000000 ms (-5 h) in July as well as in January.
        val offsetMs = DateTimeZone.forID(tzId).getStandardOffset(System.currentTimeMillis())
        return Domain2ZkOmni.formatTimeZoneOffset(offsetMs)
    }

    private fun handleGetRtData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        val type = ctx.queryParam("type")

        if (serialNumber.isNullOrBlank()) {
            logger.warn("handleGetRtData: Missing SN parameter")
            ctx.status(400).result("Missing SN parameter")
            return
        }

        // Only type=time is supported; anything else gets a 400.
        if (type != DeviceClock.RTDATA_TYPE_TIME) {
            logger.warn("handleGetRtData: unsupported type=$type from SN=$serialNumber")
            ctx.status(400).result("Unsupported type")
            return
        }

        val session = dbFacade.openSession()
        try {
            val door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door == null) {
                logger.info("handleGetRtData: Door not found with externalId=$serialNumber")
                ctx.status(400).result("Device not found")
                return
            }
            // Uses the time of this request together with the door's standard offset.
            val result = DeviceClock.rtDataTimeResponse(System.currentTimeMillis(), targetMachineTz(door))
            logger.info("${DriverBase.logPrefix(door)}handleGetRtData: $result")
            // Plain text answer with status 200, and no registry=error style body.
            ctx.status(200).result(result).contentType("text/plain")
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun handleGetPing(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")

        if (serialNumber.isNullOrBlank()) {
            logger.warn("handleGetPing: Missing SN parameter")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        // If the door is already claimed elsewhere, answer OK without processing the ping.
        val operation = "handleGetPing"
        // The pair holds the door ref and its log prefix. A null result means no claim is tried,
        // and the lookup below decides the answer.
        val quickRef = findDoorRefBySerialNumber(serialNumber)
        if (quickRef != null) {
            // Zero wait: a ping never blocks on a busy door. If another request holds the claim,
            // the device still gets OK and will ping again, so pings do not queue up behind slow
            // handlers.
            val claimed = doorClaims.claim(quickRef.first, operation, 0L)
            if (!claimed) {
                if (logger.isDebugEnabled) logger.debug("${quickRef.second}handleGetPing: door busy, held by ${doorClaims.describeHolder(quickRef.first.unid!!) ?: "another instance"}")
                ctx.status(200).result("OK")
                return
            }
        }

        // Non-null only when the claim above succeeded, because a failed claim has already
        // returned. With no ref found, nothing is claimed and the finally block releases nothing.
        val claimedDoorRef = quickRef?.first
        val session = openSessionOrRelease(claimedDoorRef, operation)
        try {
            var logPrefix: String = ""
            val door: Door? = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door != null) logPrefix = DriverBase.logPrefix(door)

            val doorRef = if (door != null) EvtDevRef(door) else null

            verifyClaimedDoor(door, claimedDoorRef, serialNumber, operation)

            // Unlike registry, push and request, an unknown door on ping is only logged.
            // handleUnknownDoor is not called and nothing is committed.
            if (door == null) {
                logger.info("${logPrefix}handleGetPing: Door not found with externalId=$serialNumber")
                ctx.status(400).result("registry=error\nError=Device not found")
                return
            }

            val doorState = findOrAddDoorState(door, session)

            if (doorState == null) {
                logger.warn("${logPrefix}handleGetPing: DoorState not found for $doorRef with externalId=$serialNumber")
                ctx.status(503).result("registry=error\nError=Device not available")
                return
            }

            val logPrefixWithDoor = doorState.logPrefix
            // Delegate to the ping handler
            doHandleGetPing(ctx, session, door, doorState, logPrefixWithDoor)

            doorStatesBackingStore.update(doorState)

            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) doorClaims.release(claimedDoorRef, operation)
            dbFacade.closeSession(session)
        }
    }

    private fun handleGetRequest(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")

        if (serialNumber.isNullOrBlank()) {
            logger.warn("handleGetRequest: Missing SN parameter")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        if (logger.isDebugEnabled) logger.debug("handleGetRequest: serialNumber=$serialNumber")

        val operation = "handleGetRequest"
        val claimedDoorRef = claimDoorForRequest(serialNumber, operation)
        val session = openSessionOrRelease(claimedDoorRef, operation)
        try {
            var logPrefix: String = ""
            val door: Door? = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door != null) logPrefix = DriverBase.logPrefix(door)

            val doorRef = if (door != null) EvtDevRef(door) else null

            verifyClaimedDoor(door, claimedDoorRef, serialNumber, operation)

            if (door == null) {
                handleUnknownDoor(serialNumber, session, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val doorState = findOrAddDoorState(door, session)

            if (doorState == null) {
                logger.warn("${logPrefix}handleGetRequest: DoorState not found for $doorRef with externalId=$serialNumber")
                // A door with no DoorState is also passed to handleUnknownDoor here, which the
                // other handlers do not do.
                handleUnknownDoor(serialNumber, session, logPrefix)
                ctx.status(503).result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val logPrefixWithDoor = doorState.logPrefix
            // A door without a registry code yet is reported online before its request is handled.
            if (doorState.registryCode == null) {
                if (logger.isDebugEnabled) logger.debug("${logPrefixWithDoor}handleGetRequest: DoorState.registryCode is null")
                reportOnline(doorState, session)
            }

            // Delegate to the request handler
            doHandleGetRequest(ctx, session, door, doorState, logPrefixWithDoor)

            // Update door state cache
            doorStatesBackingStore.update(doorState)

            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) doorClaims.release(claimedDoorRef, operation)
            dbFacade.closeSession(session)
        }
    }

    /**
     * Deal with an unknown serial number. If it's the first time we've seen the serial number, report an
     * Evt.UNKNOWN_DOOR_REJECTED. If it's not the first time we've seen the serial number, reduce the event logging.
     *
     * @param serialNumber The unknown serial number
     * @param session The Hibernate session
     * @param logPrefix The log prefix
     */
    private fun handleUnknownDoor(serialNumber: String, session: Session, logPrefix: String) {
        var alreadyReported = false
        var tooManyReported = false

        if (logger.isTraceEnabled) {
            logger.trace(logPrefix + "handleUnknownDoor: serialNumber=" + serialNumber)
        }

        synchronized(unknownSerialNumbers) {
            val count = unknownSerialNumbers.getOrDefault(serialNumber, 0)
            if (count > 0) {
                alreadyReported = true
                if (logger.isTraceEnabled) {
                    logger.trace(logPrefix + "handleUnknownDoor: Already reported unknown serial number " + serialNumber)
                }
            }

            // The cap allows one report past the limit. With a limit of 3, reports are made while the
            // counter is 0, 1, 2 and 3, so four events are saved and the warning is logged with the
            // fourth. After that, new serial numbers are not added to the map either. The counter never
            // goes down.
            if (unknownSerialNumbersReported > MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL) {
                tooManyReported = true
                if (logger.isTraceEnabled) {
                    logger.trace(logPrefix + "handleUnknownDoor: Too many unknown serial numbers reported.")
                }
            } else if (!alreadyReported) {
                if (unknownSerialNumbersReported == MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL) {
                    logger.warn("handleUnknownDoor: Too many unknown serial numbers reported. Suppressing further reports.")
                }
                unknownSerialNumbersReported += 1
                // This guard keeps count + 1 from overflowing Int.
                if (count < Int.MAX_VALUE) {
                    unknownSerialNumbers.put(serialNumber, count + 1)
                }
            }
        }

        // The event is saved after the lock is released, so other requests waiting on
        // unknownSerialNumbers are not held up by the database write.
        if (alreadyReported || tooManyReported) {
            if (logger.isTraceEnabled) {
                logger.trace(logPrefix + "handleUnknownDoor: Door not found with externalId=" + serialNumber)
            }
        } else {
            logger.info(logPrefix + "handleUnknownDoor: Door not found with externalId=" + serialNumber)
            val evtDevRef = EvtDevRef()
            evtDevRef.externalId = serialNumber
            evtDevRef.devMod = DevMod.DOOR_ZK_OMNI
            evtDevRef.devPlatform = DevPlatform.ZK_OMNI
            evtDevRef.devType = DevType.DOOR
            dbFacade.saveEvt(
                logPrefix,
                session,
                EvtBuilder(EvtCode.UNKNOWN_DOOR_REJECTED)
                    .evtDevRef(evtDevRef)
                    .data(serialNumber)
            )
        }
    }

    private fun handleDeviceCmd(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        if (serialNumber.isNullOrBlank()) {
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        val operation = "handleDeviceCmd"
        // The claim is taken before the session is opened. The finally block releases the claim and
        // closes the session on every path, including the early returns.
        val claimedDoorRef = claimDoorForRequest(serialNumber, operation)
        val session = openSessionOrRelease(claimedDoorRef, operation)
        try {
            var logPrefix = ""
            val door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door != null) {
                logPrefix = DriverBase.logPrefix(door)
            }
            val doorRef = if (door != null) EvtDevRef(door) else null

            // This runs before the null check, so it also sees requests for unknown doors.
            verifyClaimedDoor(door, claimedDoorRef, serialNumber, operation)

            if (door == null) {
                logger.info(logPrefix + "handleDeviceCmd: Door not found with externalId=" + serialNumber)
                handleUnknownDoor(serialNumber, session, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                // This commits so that the UNKNOWN_DOOR_REJECTED event saved by handleUnknownDoor is
                // persisted even though the request fails.
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val doorState = findOrAddDoorState(door, session)
            if (doorState == null) {
                logger.warn("${logPrefix}handleDeviceCmd: DoorState not found for $doorRef with externalId=$serialNumber")
                ctx.status(503).result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }
            val doorLogPrefix = doorState.logPrefix

            doHandleDeviceCmd(ctx, session, door, doorState, doorLogPrefix)

            // Door state is written back before the commit on the success path only. The error returns
            // above commit without updating it.
            doorStatesBackingStore.update(doorState)
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) {
                doorClaims.release(claimedDoorRef, operation)
            }
            dbFacade.closeSession(session)
        }
    }

    private fun handlePostQueryData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        if (serialNumber.isNullOrBlank()) {
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        val operation = "handlePostQueryData"
        // This follows the same claim, session and commit sequence as handleDeviceCmd.
        val claimedDoorRef = claimDoorForRequest(serialNumber, operation)
        val session = openSessionOrRelease(claimedDoorRef, operation)
        try {
            var logPrefix = ""
            val door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            val doorRef = if (door != null) EvtDevRef(door) else null

            verifyClaimedDoor(door, claimedDoorRef, serialNumber, operation)

            if (door == null) {
                logger.info(logPrefix + "handlePostQueryData: Door not found with externalId=" + serialNumber)
                handleUnknownDoor(serialNumber, session, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val doorState = findOrAddDoorState(door, session)
            if (doorState == null) {
                logger.warn("${logPrefix}handlePostQueryData: DoorState not found for $doorRef with externalId=$serialNumber")
                ctx.status(503).result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }
            val doorLogPrefix = doorState.logPrefix

            doHandlePostQueryData(ctx, session, door, doorState, doorLogPrefix)

            doorStatesBackingStore.update(doorState)
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) {
                doorClaims.release(claimedDoorRef, operation)
            }
            dbFacade.closeSession(session)
        }
    }

    private fun doHandlePostRegistry(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        deviceName: String,
        firmwareVersion: String?
    ) {
        warnIfDeviceModelMismatchesDevMod(session, door, doorState, logPrefix, deviceName)

        doorState.firmwareVersion = firmwareVersion

        val doorLogPrefix = doorState.logPrefix
        dbFacade.changeDevAspectState(
            doorLogPrefix,
            session,
            doorState.doorRef.unid,
            DataDelta(
                DevAspect.SOFTWARE_VERSION,
                firmwareVersion
            )
        )

        // The registry code is generated only once per door state. Later registrations reuse it, so
        // the device keeps receiving the same RegistryCode.
        if (doorState.registryCode == null) {
            doorState.registryCode = generateRegistryCode(door)
        }
        val registryCode = doorState.registryCode!!

        // If we don't already have a SyncState mapping for this device, schedule reconciliation
        if (doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(session, SyncObjType.DEV, door.unid) == null) {
            doorState.userReconcilePending = true
        }

        doorState.syncStateTracker.execute(
            session,
            SyncUpdateSpec.buildUpdate(
                SyncObjType.DEV,
                door.unid,
                null,
                0,
                "registered",
                null
            )
        )

        // Re-registration discards cached static state and door mode confirmations. This is done
        // before the new GetOptions command is queued, so that command's results are not cleared.
        doorState.staticState.reset()
        doorState.doorModeConfirmation.clear()

        // Always queue an initial GetOptions command
        doorState.pendingGetOptionsCommand = initialGetOptionsCommand()

        val responseBody = "RegistryCode=$registryCode"
        logger.info(logPrefix + "doHandlePostRegistry: responding wtih " + responseBody)
        ctx.status(200).result(responseBody).contentType("text/plain")
    }

    /**
     * Emit a single event when the device acknowledges one of
     * our queued UPGRADE commands. Success -> SOFTWARE_UPDATE; any non-zero
     * Return -> EXTERNAL (operator-visible failure).
     */
    private fun handleUpgradeResult(session: Session, door: Door, doorState: DoorState, logPrefix: String, parsed: DeviceCmd) {
        val issued = doorState.lastIssuedUpgradeCommand
        val versionNumber = doorState.lastIssuedUpgradeVersionNumber
        // A mismatch is only logged. An event is still saved for whatever Return the device sent,
        // using the version stored for the last issued command, if any.
        if (issued == null || issued.commandId != parsed.commandId) {
            logger.warn(
                "${logPrefix}handleUpgradeResult: device reported UPGRADE result for " +
                "commandId=${parsed.commandId} but lastIssuedUpgradeCommand=${issued?.commandId}; " +
                "emitting bare-bones event"
            )
        }

        if (parsed.returnValue == 0) {
            val data = versionNumber ?: "unknown-version"
            logger.info(
                "${logPrefix}handleUpgradeResult: UPGRADE succeeded on ${DoorRef(door)} " +
                "(commandId=${parsed.commandId}, version=$data)"
            )
            dbFacade.saveEvt(
                logPrefix,
                session,
                EvtBuilder(EvtCode.SOFTWARE_UPDATE)
                    .dev(door)
                    .data(data)
            )
        } else {
            logger.warn(
                "${logPrefix}handleUpgradeResult: UPGRADE failed on ${DoorRef(door)} " +
                "with Return=${parsed.returnValue} (commandId=${parsed.commandId}); " +
                "operator may need to retry"
            )
            dbFacade.saveEvt(
                logPrefix,
                session,
                EvtBuilder(EvtCode.EXTERNAL)
                    .dev(door)
                    .data(
                        "Omni firmware upgrade failed: device returned ${parsed.returnValue} " +
                        "for version ${versionNumber ?: "unknown"}"
                    )
            )
        }

        // Both fields are cleared whether the result succeeded, failed or had a mismatched commandId.
        // A repeated acknowledgement for the same command therefore takes the mismatch path and logs
        // versionNumber as unknown.
        doorState.lastIssuedUpgradeCommand = null
        doorState.lastIssuedUpgradeVersionNumber = null
    }

    /**
     * Compare the device's ZK-reported ~DeviceName against the expected device
     * family for the door's current DevMod, emitting a single EXTERNAL event
     * the first time a mismatch is detected. Re-running across registrations
     * of the same hardware does not spam the evt log; a new event needs a
     * different device name.
     */
    private fun warnIfDeviceModelMismatchesDevMod(
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        deviceName: String
    ) {
        // A DevMod with no expected device name is never checked, so it never produces a mismatch
        // event.
        val expected = ZkOmniSoftwareUpdateFilenameParser.expectedDeviceNameForDevMod(door.devMod) ?: return
        if (ZkOmniSoftwareUpdateFilenameParser.deviceNameMatchesDevMod(deviceName, door.devMod)) return
        // Only the last warned name is remembered. A device whose name alternates A, B, A warns three
        // times. A matching name returns early and leaves the remembered name in place.
        if (doorState.lastWarnedDeviceModelMismatch == deviceName) return

        logger.warn(
            "${logPrefix}warnIfDeviceModelMismatchesDevMod: device reports ~DeviceName='$deviceName' " +
            "but the door's DevMod is ${door.devMod} (expected '$expected'). Firmware updates " +
            "and model-specific behavior may be incorrect until the operator pins the door to " +
            "the correct child DevMod."
        )
        dbFacade.saveEvt(
            logPrefix,
            session,
            EvtBuilder(EvtCode.EXTERNAL)
                .evtDevRef(EvtDevRef(door))
                .data(
                    "Omni model mismatch: device reports '$deviceName', door is configured as ${door.devMod}"
                )
        )
        doorState.lastWarnedDeviceModelMismatch = deviceName
    }

    private fun doHandleInitializationRequest(
        ctx: Context,
        session: Session,
        door: Door?,
        doorState: DoorState?,
        logPrefix: String,
        serialNumber: String
    ) {
        logger.info(logPrefix + "doHandleInitializationRequest")

        // A device counts as registered only if a DEV sync mapping exists for it. An unknown door or a
        // missing door state always gets the plain "OK" answer, with no registry code or session id.
        val isRegistered = doorState != null && door != null && doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(session,
            SyncObjType.DEV, door.unid) != null
        logger.info("${logPrefix}doHandleInitializationRequest: isRegistered=$isRegistered")

        if (isRegistered) {
            if (doorState!!.registryCode == null) {
                doorState.registryCode = generateRegistryCode(door!!)
            }
            val registryCode = doorState.registryCode!!
            // A new session id is generated on every initialization request, replacing the one stored in
            // the door state.
            doorState.sessionId = generateSessionId(doorState)
            val sessionId = doorState.sessionId!!

            // The four hybrid-bio fields are set only in NEGOTIATED mode and are null in the other two
            // modes.
            val hybridBio = VL_BIO_PUSH_MODE == VlBioPushMode.NEGOTIATED

            val response = InitializeResponse(
                "ok",
                registryCode,
                SoftwareVersion.VERSION,
                getServerName(),
                "3.1.2",
                30,
                30,
                "00:00;03:00;06:00;09:00;12:00;15:00;18:00;21:00",
                2,
                "User Transaction",
                1,
                sessionId,
                10,
                if (hybridBio) 1 else null,
                if (hybridBio) 1 else null,
                if (hybridBio) HybridBio.SERVER_SUPPORT else null,
                if (hybridBio) HybridBio.SERVER_SUPPORT else null,
            )
            reportOnline(doorState, session)

            doorState.pendingGetOptionsCommand = initialGetOptionsCommand()

            val result = propertiesSerializer.serialize(response)
            logger.info("${logPrefix}doHandleInitializationRequest: $result")
            ctx.status(200).result(result)
        } else {
            val result = "OK"
            logger.info("${logPrefix}doHandleInitializationRequest: $result")
            ctx.status(200).result(result)
        }
    }

    private fun doHandlePush(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {
        logger.info(logPrefix + "doHandlePush")

        // A push also replaces the stored session id, just as initialization does.
        doorState.sessionId = generateSessionId(doorState)
        val sessionId = doorState.sessionId!!

        val hybridBio = VL_BIO_PUSH_MODE == VlBioPushMode.NEGOTIATED

        val response = ClientConfiguration(
            SoftwareVersion.VERSION,
            getServerName(),
            30,
            30,
            "00:00;03:00;06:00;09:00;12:00;15:00;18:00;21:00",
            2,
            "User Transaction",
            1,
            sessionId,
            10,
            if (hybridBio) 1 else null,
            if (hybridBio) 1 else null,
            if (hybridBio) HybridBio.SERVER_SUPPORT else null,
            if (hybridBio) HybridBio.SERVER_SUPPORT else null,
        )
        reportOnline(doorState, session)
        val result = propertiesSerializer.serialize(response)
        logger.info("${logPrefix}doHandlePush: $result")
        ctx.status(200).result(result)
    }

    private fun doHandleGetTableRequest(
        ctx: Context,
        session: Session,
        door: Door?,
        doorState: DoorState?,
        logPrefix: String,
        table: String,
        dataTableName: String? // i.e., data items refer to this table
    ) {
        logger.info(logPrefix + "doHandleGetTableRequest: table=" + table + " dataTableName=" + dataTableName)

        when (table) {
            "tabledata" -> {
                doHandleGetTableRequest_TableData(ctx, session, door, doorState, logPrefix, dataTableName)
            }
            else -> {
                // An unsupported table still gets status 200, with no body set here.
                logger.warn("${logPrefix}doHandleGetTableRequest: Unknown/unsupported table=$table, ignoring and responding with 200")
                ctx.status(200)
            }
        }
    }

    // ============================================================
    // ============== POST /iclock/cdata requests =================
    // ============================================================

    private fun doHandlePostTableRequest(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        table: String,
        dataTableName: String?
    ) {
        logger.info(logPrefix + "doHandlePostTableRequest: table=" + table + " dataTableName=" + dataTableName)
        when (table) {
            // -----------------------------------------------------------
            // POST /iclock/cdata?SN=<SerialNumber>&table=rtlog
            // Real-time pushed record
            // -----------------------------------------------------------
            "rtlog" -> doHandlePostTableRequest_RealTimeLog(ctx, session, door, doorState, logPrefix)

            // -----------------------------------------------------------
            // POST /iclock/cdata?SN=<SerialNumber>&table=rtstate
            // Real-time state
            // -----------------------------------------------------------
            "rtstate" -> doHandlePostTableRequest_RealTimeState(ctx, session, door, doorState, logPrefix)

            // -----------------------------------------------------------
            // POST /iclock/cdata?SN=<SerialNumber>&table=tabledata&tablename=<DataTableName>
            //      plus POST data
            // -----------------------------------------------------------
            "tabledata" -> { if (dataTableName == null) {
                // A tabledata post without tablename gets 200 with no body, unlike the
                // unknown-table branch, which also returns "OK".
                logger.warn(logPrefix + "doHandlePostTableRequest: Missing dataTableName, ignoring and responding with 200")
                ctx.status(200)
                return
            }
                doHandlePostTableRequest_TableData(ctx, session, door, doorState, logPrefix, dataTableName) }

            // -----------------------------------------------------------
            // POST /iclock/cdata?SN=<SerialNumber>&table=options
            //      plus POST data
            // -----------------------------------------------------------
            "options" -> doHandlePostTableRequest_Options(ctx, session, door, doorState, logPrefix)

            // ------------------ OBSOLETE -------------------------------

            // POST /iclock/cdata?SN=<SerialNumber>&type=att&table=ATTLOG
            //      plus POST data
            // -----------------------------------------------------------
            "ATTLOG" -> {
                // A null externalId is reported as an empty serial number.
                val serialNumber = door.externalId ?: ""
                val deviceType = "att"
                reportUnsupportedProtocolMode(
                    session = session,
                    door = door,
                    logPrefix = logPrefix,
                    serialNumber = serialNumber,
                    deviceType = deviceType,
                    pushVer = ctx.queryParam("pushver"),
                    context = "doHandlePostTableRequest")
                // Obsolete tables are reported as an unsupported protocol mode, yet still logged
                // and acknowledged like supported ones.
                doHandlePostTableRequest_AttLog(ctx, session, door, doorState, logPrefix) }

            // POST /iclock/cdata?SN=<SerialNumber>&type=att&table=OPERLOG
            //      plus POST data
            // -----------------------------------------------------------
            "OPERLOG" -> {
                val serialNumber = door.externalId ?: ""
                val deviceType = "att"
                reportUnsupportedProtocolMode(
                    session = session,
                    door = door,
                    logPrefix = logPrefix,
                    serialNumber = serialNumber,
                    deviceType = deviceType,
                    pushVer = ctx.queryParam("pushver"),
                    context = "doHandlePostTableRequest")
                doHandlePostTableRequest_OperLog(ctx, session, door, doorState, logPrefix) }

            else -> {
                // Unknown or unsupported table
                logger.warn(logPrefix + "doHandlePostTableRequest: Unknown/unsupported table=" + table + ", ignoring and responding with 200 and OK")
                // Unknown tables are acknowledged with 200 and "OK" and nothing is stored.
                ctx.status(200).result("OK")
            }
        }
    }
    // ==============================================================
    // ============= GET /iclock/cdata requests =====================
    // ==============================================================

    private fun doHandleGetTableRequest_TableData(
        ctx: Context,
        session: Session,
        door: Door?,
        doorState: DoorState?,
        logPrefix: String,
        dataTableName: String?) {
        logger.info(logPrefix + "doHandleGetTableRequest_TableData: dataTableName=" + dataTableName + " - TODO")
        // GET table data is answered with 200 and no body, whatever the table name.
        ctx.status(200)
    }

    private fun doHandlePostTableRequest_RealTimeLog(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState?,
        logPrefix: String
    ) {
        logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog")

        val body = ctx.body()

        // The body is deserialized before the DoorState check, so a malformed record answers 400
        // even when no DoorState exists.
        val rtLog = try {
            recordDeserializer.deserialize(body, RtLog::class)
        } catch (e: Exception) {
            logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeLog: Offending RtLog body: " + body)
            logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeLog: Unable to deserialize RtLog: " + e, e)
            ctx.status(400)
            return
        }

        logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog: " + rtLog)

        // With no DoorState or no stored Door, the request answers 404 and no event is saved.
        if (doorState == null) {
            logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeLog: no DoorState")
            ctx.status(404)
            return
        }
        // The Door is loaded again from the session using doorState.doorRef.unid, and that
        // instance replaces the parameter for filtering and saving events.
        val door = session.get(Door::class.java, doorState.doorRef.unid)
        if (door == null) {
            logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeLog: no Door")
            ctx.status(404)
            return
        }

        // The device also logs the commands this driver sent; such a record is
        // consumed here instead of being saved as an event.
        if (doorState.expectedDeviceEvents.consume(rtLog.event, rtLog.toString(), System.currentTimeMillis())) {
            logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog: event " + rtLog.event +
                " is the device's record of a command this driver sent; not saved")
            ctx.status(200).result("OK")
            return
        }
        // A remote unlock while the lockdown was cancelled elsewhere: read the
        // options again to reconcile the door's static state.
        if (rtLog.event == EventCode.REMOTE_UNLOCK.code && doorState.staticState.lockdownCancelledElsewhere()) {
            logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeLog: the lockdown was cancelled outside Z9; " +
                "queuing GET OPTIONS to reconcile the door's static state")
            // This overwrites any GET OPTIONS command already pending, and the log record is still
            // converted and saved below.
            doorState.pendingGetOptionsCommand = initialGetOptionsCommand()
        }

        // Any conversion failure gives an empty list, so the record is still acknowledged with 200
        // and "OK" but nothing is saved.
        val evtBuilders = try {
            doorState.domain2ZkOmni.toEvtBuilders(rtLog, session, door, doorState.accountRef)
        } catch (e: SkipDomainObjectException) {
            logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog: " + e)
            listOf()
        } catch (e: UnconvertableDomainObjectException) {
            logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog: " + e)
            listOf()
        } catch (e: Exception) {
            logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeLog: " + e)
            listOf()
        }

        for (b in evtBuilders) {
            // Each builder is first filtered by the door's configuration and then saved through
            // the duplicate check. A null result logs nothing.
            if (!DbFacade.ignoreBasedOnConfig(b, door)) {
                val evt = dbFacade.saveEvtIfNotDuplicate(logPrefix, session, b)
                if (evt != null) logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog: " + Logging.evtToString(evt))
            }
        }

        val result = "OK"
        logger.info(logPrefix + "doHandlePostTableRequest_RealTimeLog: " + result)
        ctx.status(200).result(result)
    }

    private fun doHandlePostTableRequest_RealTimeState(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {
        logger.info(logPrefix + "doHandlePostTableRequest_RealTimeState")

        val body= ctx.body()
        // Splitting on \r?\n accepts both CRLF and LF line endings.
        val lines = body.split(Regex("""\r?\n"""))

        for (line in lines) {
            logger.info(" " + line)
        }
        val mostRecentLine: String? = if (lines.isNotEmpty()) lines.last() else null
        // String.split always returns at least one element, so an empty body yields [""] and still
        // reaches the deserializer.
        if (mostRecentLine == null) {
            logger.info(logPrefix + ("doHandlePostTableRequest_RealTimeState: no lines"))
        } else {
            logger.info(logPrefix + ("doHandlePostTableRequest_RealTimeState: $mostRecentLine"))
            //realTimeState=RealTimeState(sensor=01,alarm=00,relay=01,power=03,battery=03,status=00,runstatus=0000)
            val realTimeState: RealTimeState
            try {
                // The whole body is deserialized, not just mostRecentLine; mostRecentLine is used
                // only for logging. A failure here answers 400 and no aspect state is changed.
                realTimeState = recordDeserializer.deserialize(body, RealTimeState::class)
            } catch (e: Exception) {
                logger.warn(logPrefix +  "doHandlePostTableRequest_RealTimeState: Offending RealTimeState line: $mostRecentLine")
                logger.warn(logPrefix +  "doHandlePostTableRequest_RealTimeState: Unable to deserialize RealTimeState: $e", e)
                ctx.status(400)
                return
            }

            logger.info(logPrefix + "doHandlePostTableRequest_RealTimeState: $realTimeState")

            // The first alarm byte is a bit field of alarm conditions

            val alarm = realTimeState.alarm
            val alarmBytes: ByteArray? = try {
                Bytes.fromHexString(alarm)
            } catch (e: Exception) {
                logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeState: Invalid alarm: " + alarm)
                null
            }
            val alarmByte0: Byte? = alarmBytes?.let {
                // Fewer than 8 decoded alarm bytes are treated as invalid even though only byte 0
                // is read. A bad alarm skips only the alarm aspects; sensor and relay are still
                // applied.
                if (it.size < 8) {
                    logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeState: Invalid alarm: " + alarm)
                    null
                } else {
                    it[0]
                }
            }
            if (alarmByte0 != null) {
                logger.info(logPrefix + ("doHandlePostTableRequest_RealTimeState: alarmByte0=" + alarmByte0))
                // Infix "and" binds tighter than "!=", so this is the same test as the
                // parenthesised lines below.
                val forcedOpen: Boolean = alarmByte0.toInt() and 0x01 != 0
                val tamper: Boolean    = (alarmByte0.toInt() and 0x02) != 0
                val duressPin: Boolean    = (alarmByte0.toInt() and 0x04) != 0
                val duressFingerprint: Boolean    = (alarmByte0.toInt() and 0x08) != 0
                val heldOpen: Boolean = (alarmByte0.toInt() and 0x10) != 0
                val mainsPowerFailure: Boolean = (alarmByte0.toInt() and 0x20) != 0
                val batteryPowerFailure: Boolean  = (alarmByte0.toInt() and 0x40) != 0
                // toInt() sign-extends a negative Byte but keeps its low 8 bits, so the 0x80 mask
                // still works. For example, byte 0x21 sets bits 0x01 and 0x20, meaning forced open
                // and mains power failure.
                val readerDisassembly: Boolean    = (alarmByte0.toInt() and 0x80) != 0

                // Every alarm aspect is written on each update, so a cleared bit resets its aspect
                // to INACTIVE, NORMAL, PRIMARY_POWER or BATTERY_OK. Each duress bit adds its own
                // label, and with neither set EXTERNAL_0 gets null.
                dbFacade.changeDevAspectState(
                    doorState.logPrefix,
                    session,
                    doorState.doorRef.unid,
                    ActivityStateDelta(DevAspect.DOOR_FORCED, if (forcedOpen) ActivityState.ACTIVE else ActivityState.INACTIVE),
                    ActivityStateDelta(DevAspect.DOOR_HELD, if (heldOpen) ActivityState.ACTIVE else ActivityState.INACTIVE),
                    TamperStateDelta(if (tamper) TamperState.TAMPER else TamperState.NORMAL),
                    PowerStateDelta(if (mainsPowerFailure) PowerState.OFF_PRIMARY_POWER else PowerState.PRIMARY_POWER),
                    BatteryStateDelta(if (batteryPowerFailure) BatteryState.BATTERY_FAIL else BatteryState.BATTERY_OK),
                    TamperStateDelta(DevAspect.SECONDARY_TAMPER, if (readerDisassembly) TamperState.TAMPER else TamperState.NORMAL),
                    ExternalStateDelta(DevAspect.EXTERNAL_0,
                        if (duressPin) {
                            if (duressFingerprint) "Duress PIN | Fingerprint" else "Duress PIN"
                        }
                        else {
                            if (duressFingerprint) "Duress Fingerprint" else null
                        })
                )
            }

            // Door open
            // Locked/unlocked

            val sensorByte0: Byte? = try {
                // getOrNull(0) makes an empty decode give null instead of throwing. Only bit 0 of
                // the first byte is used, so "01" means the door is open.
                Bytes.fromHexString(realTimeState.sensor).getOrNull(0)
            } catch (e: Exception) {
                logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeState: Invalid sensor: " + realTimeState.sensor)
                null
            }
            val relayByte0: Byte? = try {
                // Bit 0 of the first relay byte set means the lock is released.
                Bytes.fromHexString(realTimeState.relay).getOrNull(0)
            } catch (e: Exception) {
                logger.warn(logPrefix + "doHandlePostTableRequest_RealTimeState: Invalid relay: " + realTimeState.relay)
                null
            }

            if (sensorByte0 != null || relayByte0 != null) {
                val doorOpen = sensorByte0?.let { (it.toInt() and 0x01) != 0 }
                val lockReleased = relayByte0?.let { (it.toInt() and 0x01) != 0 }

                logger.info(logPrefix + "doHandlePostTableRequest_RealTimeState: " +
                        "sensor=" + realTimeState.sensor + " -> doorOpen=" + doorOpen + ", " +
                        "relay=" + realTimeState.relay + " -> lockReleased=" + lockReleased)

                // Only apply the aspects we actually have values for; an unparseable byte leaves
                // its aspect alone instead of fabricating a CLOSED/LOCKED reading from nothing.
                val deltas = mutableListOf<DevAspectStateDelta>()
                doorOpen?.let { deltas.add(ActivityStateDelta(DevAspect.DOOR_OPEN, if (it) ActivityState.ACTIVE else ActivityState.INACTIVE)) }
                lockReleased?.let { deltas.add(ActivityStateDelta(DevAspect.DOOR_UNLOCKED, if (it) ActivityState.ACTIVE else ActivityState.INACTIVE)) }
                // This guard keeps changeDevAspectState from being called with no deltas when both
                // values are null.
                if (deltas.isNotEmpty()) {
                    dbFacade.changeDevAspectState(doorState.logPrefix, session, doorState.doorRef.unid, *deltas.toTypedArray())
                }
            }
        }

        logger.info(logPrefix + "doHandlePostTableRequest_RealTimeState: " + body)

        val result = "OK"
        logger.info(logPrefix + "doHandlePostTableRequest_RealTimeState: " + result)
        ctx.status(200).result(result)
    }

    private fun doHandlePostTableRequest_OperLog(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {
        logger.info(logPrefix + "doHandlePostTableRequest_OperLog")

        val body = ctx.body()
        // The body is split only for logging; nothing from an OPERLOG post is stored.
        val lines = body.split(Regex("""\r?\n"""))

        for (line in lines) logger.info(" " + line)

        logger.info(logPrefix + "doHandlePostTableRequest_OperLog: " + body)

        val result = "OK"
        logger.info(logPrefix + "doHandlePostTableRequest_OperLog: " + result)
        ctx.status(200).result(result)
    }

    private fun doHandlePostTableRequest_AttLog(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {
        logger.info(logPrefix + "doHandlePostTableRequest_AttLog")

        val body = ctx.body()
        // The body is split only for logging; nothing from an ATTLOG post is stored.
        val lines = body.split(Regex("""\r?\n"""))

        for (line in lines) logger.info(" " + line)

        logger.info(logPrefix + "doHandlePostTableRequest_AttLog: " + body)

        val result = "OK"
        logger.info(logPrefix + "doHandlePostTableRequest_AttLog: " + result)
        ctx.status(200).result(result)
    }

    private fun doHandlePostTableRequest_TableData(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        dataTableName: String
    ) {
        logger.info(logPrefix + "doHandlePostTableRequest_TableData dataTableName=" + dataTableName)

        // Only these three table names have dedicated handlers; any other table is logged and
        // acknowledged.
        when (dataTableName) {
            "biodata"                   -> doHandlePostTableRequest_BioData(ctx, session, door, doorState, logPrefix)
            "biophoto"                  -> doHandlePostTableRequest_BioPhoto(ctx, session, door, doorState, logPrefix)
            "templatev10"               -> doHandlePostTableRequest_TemplateV10(ctx, session, door, doorState, logPrefix)

            else -> {
                val body = ctx.body()
                val lines = body.split(Regex("""\r?\n"""))

                // Other table bodies go through redactForLogging before they are logged, both
                // whole and line by line.
                logger.info(logPrefix + "doHandlePostTableRequest_TableData: " + redactForLogging(body))
                for (line in lines) logger.info(" " + redactForLogging(line))

                ctx.status(200).result("OK")
            }
        }
    }

    /**
     * Look up the Cred that owns a biometric (bio) record coming in from the ZKTeco device.
     *
     * - In multi-card mode, "pin" is a [CredHolder] unid, not a [Cred] unid.
     * - If the holder has Creds matching the door's account, return the one with the lowest unid.
     * - If the holder has no Creds at all and a format pair is supplied via [credlessHolderBioFormats],
     *   find or create a bio Cred.
     *
     * Returns null with a warning log if the enrollment cannot be safely attributed.
     *
     * @param credlessHolderBioFormats optional Pair(templateFormat, nullablePhotoFormat)
     *   for the credless-holder path. When null, no bio Cred is created.
     */
    private fun lookupCredForBioPin(
        session: Session,
        pin: Int,
        doorState: DoorState,
        logPrefix: String,
        handlerName: String,
        credlessHolderBioFormats: Pair<BioFormat, BioFormat?>? = null,
    ): Cred? {
        if (MULTI_CARD_USER_MODE_ENABLED) {
            val credHolder = session.get(CredHolder::class.java, pin)
            if (credHolder == null) {
                logger.warn("$logPrefix$handlerName: no CredHolder found for pin=$pin (multi-card mode), skipping")
                return null
            }
            // A null accountRef on the door turns off account checks. Otherwise a holder with no
            // account counts as a mismatch, because a null unid never equals the door's unid.
            if (doorState.accountRef != null && credHolder.account?.unid != doorState.accountRef.unid) {
                logger.warn("$logPrefix$handlerName: CredHolder ${credHolder.unid} account mismatch, skipping")
                return null
            }
            // Only Creds in the door's account can receive the sample. A holder whose Creds are
            // all in other accounts falls through to the warning branch below.
            val credsMatching = credHolder.creds.filter { c ->
                (doorState.accountRef == null || c.account?.unid == doorState.accountRef.unid)
            }
            if (credsMatching.size >= 1) {
                // Picking the lowest unid sends repeated uploads for the same holder to the same
                // Cred. The `!!` cannot fail because the list is non-empty here.
                return credsMatching.minByOrNull { it.unid }!!
            } else if (credHolder.creds.isEmpty() && credlessHolderBioFormats != null) {
                // Credless holder path: find-or-create a bio Cred
                return findOrCreateBioCred(
                    session = session,
                    credHolder = credHolder,
                    sourceCardCred = null,
                    templateFormat = credlessHolderBioFormats.first,
                    photoFormat = credlessHolderBioFormats.second,
                    logPrefix = logPrefix
                )
            } else {
                // This is reached when the holder has Creds but none match the account, or has no
                // Creds and the caller passed no formats.
                logger.warn("$logPrefix$handlerName: CredHolder ${credHolder.unid} has no Creds to attach bio to, skipping")
                return null
            }
        } else {
            // In single-card mode the pin is the Cred unid itself, so there is no holder lookup
            // and no fallback that creates a bio Cred.
            val cred = session.get(Cred::class.java, pin)
            if (cred == null) {
                logger.warn("$logPrefix$handlerName: no Cred found for pin=$pin, skipping")
                return null
            }
            if (doorState.accountRef != null && cred.account?.unid != doorState.accountRef.unid) {
                logger.warn("$logPrefix$handlerName: Cred ${cred.unid} account mismatch, skipping")
                return null
            }
            return cred
        }
    }

    /**
     * Derive the Pair(templateFormat, photoFormat) for a credless-holder bio cred, based on
     * the biometric [technology].
     *
     * FACE → Pair(FACE_ZK_ACCESS, FACE_JPEG)
     * PALM → Pair(PALM_ZK_ACCESS, PALM_JPEG)
     * Others → null (no bio)
     */
    private fun credlessHolderBioFormats(technology: BioTechnology?): Pair<BioFormat, BioFormat>? =
        when (technology) {
            BioTechnology.FACE -> Pair(BioFormat.FACE_ZK_ACCESS, BioFormat.FACE_JPEG)
            BioTechnology.PALM -> Pair(BioFormat.PALM_ZK_ACCESS, BioFormat.PALM_JPEG)
            else -> null
        }

    /**
     * Derive the Pair(templateFormat, photoFormat) for a credless-holder bio enrollment
     * from the [enrolledFormat], via the matching biometric technology.
     *
     * Pairings:
     *   FACE_ZK_ACCESS  → same as FACE
     *   PALM_ZK_ACCESS  → same as PALM
     *   Other / null    → null
     */
    private fun credlessHolderBioFormats(enrolledFormat: BioFormat?): Pair<BioFormat, BioFormat>? =
        when (enrolledFormat) {
            BioFormat.FACE_ZK_ACCESS -> credlessHolderBioFormats(BioTechnology.FACE)
            BioFormat.PALM_ZK_ACCESS -> credlessHolderBioFormats(BioTechnology.PALM)
            else -> null
        }

    /**
     * Find or create a bio-attribute Cred for the given [credHolder] using the supplied
     * [templateFormat] / [photoFormat] pair.
     *
     * Behaviour:
     * 1. If a bio cred whose [CredTemplate.tag] equals "BIO_${templateFormat}" already exists on
     *    [credHolder], return it (idempotent).
     * 2. If no such CredTemplate exists, create it via [CommonCredTemplates.BIO].
     * 3. Create a new [Cred] with that template.
     * 4. If [sourceCardCred] is non-null, copy every [CredPrivBinding] from it onto the new cred.
     *
     * Bio creds are created with `autoSetName = true` for all formats.
     *
     * @param session hibernate session (caller manages transaction)
     * @param credHolder the holder to attach the bio cred to
     * @param sourceCardCred existing card Cred whose privBindings are copied (nullable)
     * @param templateFormat the primary BioFormat used to identify the bio cred (e.g. FACE_ZK_ACCESS)
     * @param photoFormat optional additional BioFormat
     * @param logPrefix log line prefix
     */
    private fun findOrCreateBioCred(
        session: Session,
        credHolder: CredHolder,
        sourceCardCred: Cred?,
        templateFormat: BioFormat,
        photoFormat: BioFormat?,
        logPrefix: String
    ): Cred {
        // 1. Check for existing bio cred (idempotent)
        val targetTag = "BIO_$templateFormat"
        // An existing bio Cred is matched by tag only, not by account. That keeps later calls in
        // the same session from creating a second one.
        val existingBioCred = credHolder.creds.firstOrNull { c -> c.credTemplate?.tag == targetTag }
        if (existingBioCred != null) {
            return existingBioCred
        }

        // 2. Find or create the target CredTemplate (idempotent)
        val account = sourceCardCred?.account ?: credHolder.account
        // The source card's account wins over the holder's. The template lookup is scoped to that
        // account when one is known, otherwise it searches by tag alone.
        var targetTemplate = if (account != null) {
            DbFacade.findByTagAndAccount(session, CredTemplate::class.java, targetTag, account.unid)
        } else {
            DbFacade.findByTag(session, CredTemplate::class.java, targetTag)
        }
        if (targetTemplate == null) {
            logger.info("${logPrefix}findOrCreateBioCred: creating $targetTag CredTemplate for account=${account?.unid} (lazy-seed)")
            targetTemplate = CommonCredTemplates.BIO(templateFormat, photoFormat)
            targetTemplate.account = account
            session.save(targetTemplate)
            // The new template is flushed before the Cred that references it is saved.
            session.flush()
        }

        // 3. Create the new bio Cred
        logger.info("${logPrefix}findOrCreateBioCred: creating new bio Cred for credHolder=${credHolder.unid} template=$targetTag")
        val bioCred = Cred()
        bioCred.credHolder = credHolder
        bioCred.account = account
        bioCred.credTemplate = targetTemplate
        bioCred.enabled = true
        bioCred.autoSetName = true

        // 4. Copy privBindings from source card cred
        if (sourceCardCred != null) {
            // Each copied binding points at the new Cred and keeps its privilege and validity
            // window. The source bindings are left attached to the source Cred.
            for (sourceBinding in sourceCardCred.privBindings) {
                val copyBinding = CredPrivBinding()
                copyBinding.cred = bioCred
                copyBinding.priv = sourceBinding.priv
                copyBinding.effective = sourceBinding.effective
                copyBinding.expires = sourceBinding.expires
                bioCred.privBindings.add(copyBinding)
            }
            logger.info("${logPrefix}findOrCreateBioCred: copied ${sourceCardCred.privBindings.size} privBindings from source card Cred ${sourceCardCred.unid}")
        }

        // Adding to the holder's collection lets step 1 find this Cred for later records from the
        // same request.
        credHolder.creds.add(bioCred)
        session.save(bioCred)
        session.flush()

        return bioCred
    }

    /**
     * Handle POST table=templatev10 requests from ZKTeco devices, which upload fingerprint
     * template records.
     *
     * For each parsed record:
     * 1. Look up the associated Cred by pin
     * 2. Create or update a BioSample with BioTechnology.FINGERPRINT and BioFormat.FINGERPRINT_ZK_ACCESS
     * 3. Map the zkteco fingerId to the appropriate BioAspect via BioAspectMapping
     * 4. Store the template as a BioSampleData
     * 5. Record the BioSampleData as synced with the device
     *
     * The response format is: templatev10=count (e.g., "templatev10=1")
     *
     * @param ctx The Javalin context for sending the response
     */
    private fun doHandlePostTableRequest_TemplateV10(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {
        logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10")

        // Every record below shares this transaction. A record that fails after flushing leaves
        // its earlier writes pending in it.
        DbFacade.beginTransactionIfNotActive(session)

        val requestBody = ctx.body()
        // Both LF and CRLF endings are accepted and blank lines are dropped. An empty body gives
        // the response "templatev10=0".
        val recordLines = requestBody.split(Regex("\r?\n")).filter { it.isNotBlank() }

        var processedCount = 0

        for (line in recordLines) {
            try {
                // Strip "templatev10 " or "templatev10\t" token prefix before parsing
                val strippedLine = when {
                    // The table token is matched case-insensitively with either a space or a tab
                    // after it. Lines without the token are parsed unchanged.
                    line.startsWith("templatev10 ", ignoreCase = true) -> line.substring("templatev10 ".length)
                    line.startsWith("templatev10\t", ignoreCase = true) -> line.substring("templatev10\t".length)
                    else -> line
                }

                val tmpl = recordDeserializer.deserialize(strippedLine, TemplateV10::class)

                logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: parsed template pin=${tmpl.pin} fingerId=${tmpl.fingerId} size=${tmpl.size}")

                // Validate required fields
                val pinVal = tmpl.pin
                if (pinVal == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no pin, skipping")
                    continue
                }

                val tmplTemplate = tmpl.template
                if (tmplTemplate == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no template data, skipping")
                    continue
                }

                // When MULTI_CARD_USER_MODE_ENABLED, pin = CredHolder.unid (not Cred.unid).
                // The holder's matching Cred with the lowest unid receives the bio sample.
                val cred = lookupCredForBioPin(
                    session, pinVal, doorState, logPrefix,
                    "doHandlePostTableRequest_TemplateV10",
                    credlessHolderBioFormats = Pair(BioFormat.FINGERPRINT_ZK_ACCESS, null)
                ) ?: continue

                val actualFingerId = tmpl.actualFingerId
                if (actualFingerId == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no fingerId, skipping")
                    continue
                }

                // Map fingerId to BioAspect
                val aspect = BioAspectMapping.fingerIdToAspect(actualFingerId)
                if (aspect == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: unknown fingerId=${actualFingerId}, skipping")
                    continue
                }

                // Check if a BioSample already exists for this Cred+aspect+format
                val existingSample = cred.bioSamples.find { s ->
                    s.aspect == aspect && s.format == BioFormat.FINGERPRINT_ZK_ACCESS
                }

                val bioSample: BioSample
                val isNewSample: Boolean
                if (existingSample != null) {
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: updating existing BioSample unid=${existingSample.unid} for cred=${cred.unid} aspect=$aspect")
                    bioSample = existingSample
                    isNewSample = false
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: creating new BioSample for cred=${cred.unid} aspect=$aspect")
                    bioSample = BioSample()
                    bioSample.cred = cred
                    isNewSample = true
                }

                // These fields are rewritten for existing samples too. The enrolled date and
                // enrolledBy therefore reflect the latest upload. A valid value of 0 disables the
                // sample and any other value enables it.
                bioSample.num = 0
                bioSample.enabled = tmpl.valid != 0
                bioSample.technology = BioTechnology.FINGERPRINT
                bioSample.aspect = aspect
                bioSample.format = BioFormat.FINGERPRINT_ZK_ACCESS
                bioSample.duress = tmpl.isDuress
                bioSample.enrolled = Date()
                // A door with no name is identified by its unid, e.g. "ZK Omni 42".
                val doorName = door.name ?: door.unid
                bioSample.enrolledBy = "ZK Omni $doorName"
                bioSample.source = BioSampleSource.UNSPECIFIED
                // Version 10.0 matches the templatev10 table this handler serves.
                bioSample.formatVersionMajor = 10
                bioSample.formatVersionMinor = 0

                // A new sample is saved and flushed before its BioSampleData is built from it. An
                // existing sample is saved further down by saveOrUpdate.
                if (isNewSample) {
                    cred.bioSamples.add(bioSample)
                    session.save(bioSample)
                    session.flush()
                }

                // Store the template as a BioSampleData
                val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
                bioSampleData.bytesBase64 = tmplTemplate
                bioSampleData.bytesLen = bioSampleData.bytes?.size
                bioSampleData.account = cred.account
                bioSample.data = bioSampleData

                session.saveOrUpdate(bioSample)
                session.flush()

                // Mark BioSampleData as synced using SyncUpdateSpec pathway
                // Template came FROM device, already exists there, so we don't re-push
                // But we update sync state to track that we received it
                val remoteTag = buildBioSampleDataRemoteTag(bioSampleData)
                // With no remote tag, no sync state is recorded, but the record still counts as
                // processed.
                if (remoteTag != null) {
                    val syncSpec = SyncUpdateSpec.buildUpdate(
                        bioSampleData,
                        remoteTag,
                        null
                    )
                    doorState.syncStateTracker.execute(session, syncSpec)
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: marked BioSampleData as synced with remoteTag=$remoteTag")
                }

                // Skipped and failed records are not counted, so the reply can be smaller than the
                // number of lines sent.
                processedCount++
                logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: saved BioSample unid=${bioSample.unid} for cred=${cred.unid}")

            } catch (e: Exception) {
                // A failure is logged and the loop moves on to the next record instead of aborting
                // the request.
                logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: failed to process record: $e", e)
            }
        }

        // Respond with count
        val result = "templatev10=$processedCount"
        logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: $result")
        // The status is always 200, even when some or all records were skipped or failed.
        ctx.status(200).result(result)
    }

    private fun doHandlePostTableRequest_BioPhoto(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        // Parse incoming biophoto records
        logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto")
        // The transaction is not committed in this method.
        DbFacade.beginTransactionIfNotActive(session)

        val postData = ctx.body()
        // Handles both CRLF and LF bodies. Blank lines are dropped, so an empty body replies
        // "biophoto=0".
        val lines = postData.split(Regex("\r?\n")).filter { it.isNotBlank() }

        var processedCount = 0

        for (line in lines) {
            var recordLine = line
            // The prefix is matched case-insensitively and only when followed by a space or tab.
            // Any other line is passed to the deserializer unchanged.
            if (recordLine.startsWith("biophoto ", ignoreCase = true)) {
                recordLine = recordLine.substring("biophoto ".length)
            } else if (recordLine.startsWith("biophoto\t", ignoreCase = true)) {
                recordLine = recordLine.substring("biophoto\t".length)
            }

            // Each record has its own try, so a malformed line is logged and skipped without
            // aborting the rest of the batch, and it is not counted.
            try {
                val biophoto = recordDeserializer.deserialize(recordLine, BioPhoto::class)
                logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: parsed biophoto pin=${biophoto.pin} type=${biophoto.type} size=${biophoto.size}")

                if (biophoto.pin == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: biophoto has no pin, skipping")
                    continue
                }

                if (biophoto.content == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: biophoto has no content, skipping")
                    continue
                }

                // Map ZK bio type to our BioTechnology enum
                val (technology, format, aspect) = when (biophoto.type) {
                    // Types 9 and 0 both map to face JPEG.
                    9, 0 -> Triple(
                        BioTechnology.FACE, BioFormat.FACE_JPEG, BioAspect.FACE_PRIMARY
                    )
                    2 -> Triple(
                        BioTechnology.FACE_NEAR_INFRARED, BioFormat.FACE_ZK_ACCESS_NIR, BioAspect.FACE_PRIMARY
                    )
                    3 -> Triple(
                        BioTechnology.VOICE, BioFormat.VOICE_ZK_ACCESS, BioAspect.VOICE_PRIMARY
                    )
                    4 -> Triple(
                        BioTechnology.IRIS, BioFormat.IRIS_ZK_ACCESS, BioAspect.IRIS_RIGHT
                    )
                    5 -> Triple(
                        BioTechnology.RETINA, BioFormat.RETINA_ZK_ACCESS, BioAspect.RETINA_RIGHT
                    )
                    // Types 6, 8 and 10 share PALM_JPEG and PALM_RIGHT, so for one cred they
                    // resolve to the same existing sample below.
                    6 -> Triple(
                        BioTechnology.PALM_PRINT, BioFormat.PALM_JPEG, BioAspect.PALM_RIGHT
                    )
                    8 -> Triple(
                        BioTechnology.PALM_VEIN, BioFormat.PALM_JPEG, BioAspect.PALM_RIGHT
                    )
                    10 -> Triple(
                        BioTechnology.PALM, BioFormat.PALM_JPEG, BioAspect.PALM_RIGHT
                    )
                    7 -> Triple(
                            BioTechnology.FINGER_VEIN, BioFormat.FINGER_VEIN_ZK_ACCESS, BioAspect.FINGER_VEIN_INDEX_RIGHT
                    )
                    else -> {
                        logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: unsupported biophoto type=${biophoto.type}, skipping")
                        continue
                    }
                }

                // When VL_BIO_PUSH_MODE is BIODATA_ONLY, face and palm biophotos
                // are counted but not stored.
                if ((technology == BioTechnology.FACE || technology == BioTechnology.PALM)
                        && VL_BIO_PUSH_MODE == VlBioPushMode.BIODATA_ONLY) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: skipping VL ${technology} biophoto inbound (VL_BIO_PUSH_MODE=BIODATA_ONLY)")
                    // Counted although not stored, so the reply total includes these records.
                    // Records skipped for a missing pin or content, an unknown type or no cred are
                    // not counted.
                    processedCount++
                    continue
                }

                val pin = biophoto.pin // Has already been verified not-null at this point.
                val baseCred = lookupCredForBioPin(session, pin, doorState, logPrefix, "doHandlePostTableRequest_BioPhoto", credlessHolderBioFormats(technology))

                // With no matching cred the record is dropped and not counted.
                if (baseCred == null)
                    continue

                // In multi-card-user mode, face and palm samples are stored on a
                // separate biometric cred of the cred holder. Without a cred holder,
                // the base cred is used.
                val cred = when {
                    // The holder's biometric cred is used only in multi-card-user mode. It falls
                    // back to baseCred when there is no holder.
                    technology == BioTechnology.FACE && MULTI_CARD_USER_MODE_ENABLED -> {
                        val holder = baseCred.credHolder
                        if (holder != null) {
                            findOrCreateBioCred(session, holder, baseCred, BioFormat.FACE_ZK_ACCESS, BioFormat.FACE_JPEG, logPrefix)
                        } else baseCred
                    }
                    technology == BioTechnology.PALM && MULTI_CARD_USER_MODE_ENABLED -> {
                        val holder = baseCred.credHolder
                        if (holder != null) {
                            findOrCreateBioCred(session, holder, baseCred, BioFormat.PALM_ZK_ACCESS, BioFormat.PALM_JPEG, logPrefix)
                        } else baseCred
                    }
                    else -> baseCred
                }

                // Find existing BioSample for this cred + aspect + format, or create new
                val existingSample = cred.bioSamples.firstOrNull { sample ->
                    sample.aspect == aspect && sample.format == format
                }

                // A sample is matched on aspect and format only, so a repeat push for the same
                // cred overwrites it rather than adding another.
                val isNew = existingSample == null
                val bioSample = existingSample ?: BioSample().apply {
                    this.cred = cred
                }

                if (isNew) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: creating new BioSample for cred=${cred.unid}")
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: updating existing BioSample unid=${bioSample.unid} for cred=${cred.unid}")
                }

                bioSample.apply {
                    // Set num from biophoto index field, default to 0 if null
                    num = biophoto.index ?: 0
                    enabled = true
                    this.technology = technology
                    this.aspect = aspect
                    this.format = format
                    duress = false
                    // The enrolment time and enrolledBy are reset on every push, including updates
                    // of an existing sample.
                    enrolled = Date()
                    enrolledBy = "ZK Omni ${door.name ?: door.unid}"
                    source = BioSampleSource.UNSPECIFIED
                }

                // Save the BioSample first (new samples need persisting before BioSampleData references it)
                if (isNew) {
                    cred.bioSamples.add(bioSample)
                    session.save(bioSample)
                    session.flush()
                }

                // Now update/create the BioSampleData with the biophoto content
                val dataObject = bioSample.data ?: BioSampleData(bioSample)
                dataObject.apply {
                    bytesBase64 = biophoto.content
                    bytesLen = bytes?.size
                    account = cred.account  // Keep denormalized account in sync
                }
                bioSample.data = dataObject

                // saveOrUpdate covers both a newly saved sample and an existing one whose data was
                // replaced.
                session.saveOrUpdate(bioSample)
                session.flush()

                // Mark BioSampleData as synced with ZK device-assigned remote tag
                val remoteTag = buildBioSampleDataRemoteTag(dataObject)
                // With no remote tag the sample stays saved and counted but is not marked as
                // synced.
                if (remoteTag != null) {
                    val syncSpec = SyncUpdateSpec.buildUpdate(dataObject, remoteTag, null)
                    doorState.syncStateTracker.execute(session, syncSpec)
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: marked BioSampleData as synced with remoteTag=$remoteTag")
                }

                processedCount++
                logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: saved BioSample unid=${bioSample.unid} for cred=${cred.unid}")

            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: failed to process record: $e", e)
            }
        }

        // For example, three posted lines where one lacks a pin give "biophoto=2".
        val responseBody = "biophoto=$processedCount"
        logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: $responseBody")
        ctx.status(200).result(responseBody)
    }

    /**
     * Handles a biodata table post from the device.
     *
     * Parses the BIODATA records in the body into [BioSample]/[BioSampleData] entities
     * linked to the corresponding cred.
     *
     * Each non-blank line of the body is one record, optionally prefixed with
     * `biodata ` or `biodata\t`.
     */
    private fun doHandlePostTableRequest_BioData(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info(logPrefix + "doHandlePostTableRequest_BioData")

        DbFacade.beginTransactionIfNotActive(session)

        val body = ctx.body()
        // Blank lines are dropped, so an empty body processes nothing and the reply is "biodata=0".
        val lines = body.split(Regex("\r?\n")).filter { it.isNotBlank() }
        var processedCount = 0

        for (line in lines) {
            // Strip "biodata " or "biodata\t" prefix if present
            val recordLine = when {
                // Both prefixes are 8 characters long and are matched case-insensitively, so "BIODATA
                // pin=1" becomes "pin=1".
                line.startsWith("biodata ", ignoreCase = true) -> line.substring(8)
                line.startsWith("biodata\t", ignoreCase = true) -> line.substring(8)
                else -> line
            }
            // Each record is parsed and saved in its own try. A failing record is logged and skipped,
            // and the remaining lines are still processed.
            try {
                val bioData = recordDeserializer.deserialize(recordLine, BioData::class)
                logger.info(logPrefix + "doHandlePostTableRequest_BioData: parsed " + bioData)

                // Skip records with no PIN or no template data
                val pin = bioData.pin
                if (pin == null) {
                    logger.warn(logPrefix + "doHandlePostTableRequest_BioData: biodata has no pin, skipping")
                    continue
                }
                if (bioData.tmp == null) {
                    logger.warn(logPrefix + "doHandlePostTableRequest_BioData: biodata has no template bytes, skipping")
                    continue
                }

                // Translate ZK biodata Type to z9 technology, format and aspect.
                val bioMapping = when (bioData.type) {
                    10 -> Triple(BioTechnology.PALM, BioFormat.PALM_ZK_ACCESS, BioAspect.PALM_RIGHT)
                    // Types 9 and 0 both map to the same face format and aspect. Any later record of either
                    // type updates the same sample.
                    9, 0 -> Triple(BioTechnology.FACE, BioFormat.FACE_ZK_ACCESS, BioAspect.FACE_PRIMARY)
                    else -> {
                        logger.warn(
                            logPrefix + "doHandlePostTableRequest_BioData: no template BioFormat for biodata " +
                            "type=${bioData.type}, skipping (only PALM/FACE templates supported today)"
                        )
                        continue
                    }
                }
                val (technology, format, aspect) = bioMapping

                // In BIOPHOTO_ONLY mode, VL templates delivered through BIODATA records are not accepted.
                if (VL_BIO_PUSH_MODE == VlBioPushMode.BIOPHOTO_ONLY) {
                    logger.info(logPrefix + "doHandlePostTableRequest_BioData: skipping VL ${format} biodata inbound (VL_BIO_PUSH_MODE=BIOPHOTO_ONLY)")
                    // The skipped record still counts toward the returned total, so the total can include
                    // records that were not stored.
                    processedCount++
                    continue
                }

                // Find Cred for this PIN.
                // If no cred is found for the PIN, the record is skipped without being counted.
                val cred = lookupCredForBioPin(
                    session, pin, doorState, logPrefix,
                    handlerName = "doHandlePostTableRequest_BioData",
                    credlessHolderBioFormats = credlessHolderBioFormats(format),
                ) ?: continue

                // In multi-card mode the sample goes on the holder's bio cred for this format;
                // otherwise (or if none can be found or created) on the looked-up cred.
                val resolvedCred = when (format) {
                    BioFormat.FACE_ZK_ACCESS -> {
                        if (MULTI_CARD_USER_MODE_ENABLED) {
                            cred.credHolder?.let { holder ->
                                findOrCreateBioCred(session, holder, cred,
                                    BioFormat.FACE_ZK_ACCESS, BioFormat.FACE_JPEG, logPrefix)
                            } ?: cred
                        } else {
                            cred
                        }
                    }
                    BioFormat.PALM_ZK_ACCESS -> {
                        if (MULTI_CARD_USER_MODE_ENABLED) {
                            cred.credHolder?.let { holder ->
                                findOrCreateBioCred(session, holder, cred,
                                    BioFormat.PALM_ZK_ACCESS, BioFormat.PALM_JPEG, logPrefix)
                            } ?: cred
                        } else {
                            cred
                        }
                    }
                    else -> cred
                }

                // Reuse an existing sample with the same aspect and format.
                val existingSample = resolvedCred.bioSamples.firstOrNull {
                    // The match uses only aspect and format. A record with a different index overwrites the
                    // same sample instead of adding one.
                    it.aspect == aspect && it.format == format
                }
                val bioSample = if (existingSample != null) {
                    logger.info(
                        logPrefix + "doHandlePostTableRequest_BioData: updating existing BioSample unid=${existingSample.unid} " +
                        "for cred=${resolvedCred.unid} format=${format}"
                    )
                    existingSample
                } else {
                    logger.info(
                        logPrefix + "doHandlePostTableRequest_BioData: creating new BioSample for cred=" + resolvedCred.unid +
                        " format=" + format
                    )
                    val sample = BioSample()
                    sample.cred = resolvedCred
                    sample
                }
                // A missing index is stored as 0.
                bioSample.num = bioData.index ?: 0
                // Only an explicit valid=0 disables the sample. A missing value leaves it enabled.
                bioSample.enabled = bioData.valid == null || bioData.valid != 0
                bioSample.technology = technology
                bioSample.aspect = aspect
                bioSample.format = format
                // Duress is set only when the value is present and non-zero.
                bioSample.duress = bioData.duress != null && bioData.duress != 0
                // The enrolment time is reset every time, including when an existing sample is updated.
                bioSample.enrolled = Date()
                bioSample.enrolledBy = "ZK Omni " + (door.name ?: door.unid)
                bioSample.source = BioSampleSource.UNSPECIFIED

                // Versions come from the wire — the device told us what format this template uses.
                bioSample.formatVersionMajor = bioData.majorVer
                bioSample.formatVersionMinor = bioData.minorVer

                // Save a new BioSample and flush before attaching its BioSampleData.
                if (existingSample == null) {
                    // Adding the sample to the cred's collection means a later line in the same body with
                    // the same aspect and format finds it and updates it, rather than creating a duplicate.
                    resolvedCred.bioSamples.add(bioSample)
                    session.save(bioSample)
                    session.flush()
                }

                // Reuse the existing BioSampleData if present (upsert in place); otherwise
                // create a new one.
                val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
                bioSampleData.bytesBase64 = bioData.tmp
                // The length comes from the bytes exposed after the base64 assignment, and is null when
                // those are null.
                val bytesLen = bioSampleData.bytes?.size
                bioSampleData.bytesLen = bytesLen
                bioSampleData.account = resolvedCred.account

                bioSample.data = bioSampleData
                session.saveOrUpdate(bioSample)
                session.flush()

                val remoteTag = buildBioSampleDataRemoteTag(bioSampleData)
                // Only data that has a remote tag is recorded in the sync tracker.
                if (remoteTag != null) {
                    val spec = SyncUpdateSpec.buildUpdate(bioSampleData, remoteTag, null)
                    doorState.syncStateTracker.execute(session, spec)
                    logger.info(logPrefix + "doHandlePostTableRequest_BioData: marked BioSampleData as synced with remoteTag=" + remoteTag)
                }

                processedCount++
                logger.info(logPrefix + "doHandlePostTableRequest_BioData: saved BioSample unid=" + bioSample.unid + " for cred=" + resolvedCred.unid)
            } catch (e: Exception) {
                logger.warn(logPrefix + "doHandlePostTableRequest_BioData: failed to process record: " + e, e)
            }
        }

        val result = "biodata=$processedCount"
        logger.info(logPrefix + "doHandlePostTableRequest_BioData: " + result)
        // The status is always 200, even when every record failed or was skipped. The count is the
        // only signal of how many were handled.
        ctx.status(200).result(result)
    }

    /**
     * Handles an options table post from the device.
     *
     * The body holds the device's configuration parameters as comma-separated key=value
     * pairs, parsed via [CommaSeparatedFormDataDeserializer]. They are not persisted.
     */
    private fun doHandlePostTableRequest_Options(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info(logPrefix + "doHandlePostTableRequest_Options")

        val body = ctx.body()
        logger.info(logPrefix + "doHandlePostTableRequest_Options: " + body)

        val deserializer = CommaSeparatedFormDataDeserializer()
        val properties = try {
            deserializer.deserialize(ctx.body())
        } catch (e: Exception) {
            logger.warn(logPrefix + "doHandlePostTableRequest_Options: Unable to deserialize form data: " + e, e)
            // The parse error is returned as a 400 with a key=value body, instead of the plain "OK"
            // reply.
            val result = "registry=error\nError=Unable to deserialize form data"
            ctx.status(400).result(result)
            return
        }

        // For now, just say that the above worked correctly

        val result = "OK"
        logger.info(logPrefix + "doHandlePostTableRequest_Options: " + result)
        ctx.status(200).result(result)
    }

    private fun doHandleGetPing(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        if (logger.isDebugEnabled) {
            logger.debug(logPrefix + "doHandleGetPing")
        }
        // The time is recorded in wall-clock milliseconds since the epoch.
        doorState.lastPing = System.currentTimeMillis()

        val result = "OK"
        if (logger.isDebugEnabled) {
            logger.debug(logPrefix + "doHandleGetPing: " + result)
        }
        ctx.status(200).result(result)
    }

    /**
     * Answers one device poll with a single kind of payload. The order is: pending get options,
     * set options, clock, static state, control device, upgrade, multicard, first card and
     * reconcile, then a batch built from queued sync changes, otherwise "OK". Each pending item is
     * cleared before it is written, so this method never sends it twice.
     */
    private fun doHandleGetRequest(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
    ) {

        if (logger.isTraceEnabled) {
            logger.trace(logPrefix + "doHandleGetRequest")
        }

        var result = ""

        // first, if we have an pending get options command, send it, and return

        val pendingGetOptionsCommand: GetOptionsCommand? = doorState.pendingGetOptionsCommand
        if (pendingGetOptionsCommand != null) {
            doorState.pendingGetOptionsCommand = null
            logger.info(logPrefix + "doHandleGetRequest: pendingGetOptionsCommand=" + pendingGetOptionsCommand)
            val commandId = doorState.commandId
            doorState.commandId = commandId + 1
            pendingGetOptionsCommand.commandId = commandId
            result = pendingGetOptionsCommand.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest:\n" + redactForLogging(result))
            ctx.status(200).result(result)
            return
        }

        // second, if we have an pending set options command, send it, and return

        val pendingSetOptionsCommand: SetOptionsCommand? = doorState.pendingSetOptionsCommand
        if (pendingSetOptionsCommand != null) {
            doorState.pendingSetOptionsCommand = null
            logger.info(logPrefix + "doHandleGetRequest: pendingSetOptionsCommand=" + pendingSetOptionsCommand)
            val commandId = doorState.commandId
            doorState.commandId = commandId + 1
            pendingSetOptionsCommand.commandId = commandId
            // Only a set options command carrying Door1VerifyType is reported to the door mode
            // confirmation, keyed by its command id.
            if (pendingSetOptionsCommand.param.contains("Door1VerifyType=")) {
                doorState.doorModeConfirmation.setOptionsSent(pendingSetOptionsCommand.commandId)
            }
            result = pendingSetOptionsCommand.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest:\n" + redactForLogging(result))
            ctx.status(200).result(result)
            return
        }

        // set the device's clock

        if (doorState.pendingClockSync) {
            doorState.pendingClockSync = false
            val commandId = doorState.commandId
            doorState.commandId = commandId + 1
            val clockCommand = SetOptionsCommand(
                commandId,
                DeviceClock.setDateTimeParam(System.currentTimeMillis())
            )
            result = clockCommand.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest: clock:\n" + result)
            ctx.status(200).result(result)
            return
        }

        // next, send the next queued static state change, if any

        val staticStateSent = doorState.staticState.next(
            {
                val commandId = doorState.commandId
                doorState.commandId = doorState.commandId + 1
                commandId
            }
        )
        if (staticStateSent != null) {

            // staticStateSent.last tells the door mode confirmation whether this is the final
            // queued static state command.
            doorState.doorModeConfirmation.staticStateSent(staticStateSent.commandId, staticStateSent.last)

            // remember the device event this static state command should produce

            val deviceEvent = DoorStaticState.deviceEventFor(staticStateSent.param)
            if (deviceEvent != null) {
                doorState.expectedDeviceEvents.expect(deviceEvent, staticStateSent.commandId, System.currentTimeMillis())
            }

            val staticStateCommand = ControlDeviceCommand(
                staticStateSent.commandId,
                staticStateSent.param,
            )
            result = staticStateCommand.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest: static state:\n" + result)
            ctx.status(200).result(result)
            return
        }

        // next, if we have a pending ControlDeviceCommand command, send it, and return

        val pendingControlDeviceCommand = doorState.pendingControlDeviceCommand
        if (pendingControlDeviceCommand != null) {
            doorState.pendingControlDeviceCommand = null
            logger.info(logPrefix + "doHandleGetRequest: pendingControlDeviceCommand=" + pendingControlDeviceCommand)
            val commandId = doorState.commandId
            doorState.commandId = commandId + 1
            pendingControlDeviceCommand.commandId = commandId
            result = pendingControlDeviceCommand.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest:\n" + redactForLogging(result))
            ctx.status(200).result(result)
            return
        }

        // next, if we have an pending upgrade command, send it, and return

        val pendingUpgradeCommand = doorState.pendingUpgradeCommand
        if (pendingUpgradeCommand != null) {
            doorState.pendingUpgradeCommand = null
            val commandId = doorState.commandId
            doorState.commandId = commandId + 1
            pendingUpgradeCommand.commandId = commandId
            doorState.lastIssuedUpgradeCommand = pendingUpgradeCommand
            logger.info(logPrefix + "doHandleGetRequest: pendingUpgradeCommand=" + pendingUpgradeCommand)
            result = pendingUpgradeCommand.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest:\n" + result)
            ctx.status(200).result(result)
            return
        }

        // send queued multicard commands as they are

        val pendingMultiMCardCommands = doorState.pendingMultiMCardCommands
        if (pendingMultiMCardCommands != null) {
            doorState.pendingMultiMCardCommands = null
            logger.info(logPrefix + "doHandleGetRequest: pendingMultiMCardCommands (" + pendingMultiMCardCommands.length + " chars)")
            logger.info(logPrefix + "doHandleGetRequest:\n" + redactForLogging(pendingMultiMCardCommands))
            ctx.status(200).result(pendingMultiMCardCommands)
            return
        }

        // send queued first card commands as they are

        val pendingFirstCardCommands = doorState.pendingFirstCardCommands
        if (pendingFirstCardCommands != null) {
            doorState.pendingFirstCardCommands = null
            logger.info(logPrefix + "doHandleGetRequest: pendingFirstCardCommands (" + pendingFirstCardCommands.length + " chars)")
            logger.info(logPrefix + "doHandleGetRequest:\n" + redactForLogging(pendingFirstCardCommands))
            ctx.status(200).result(pendingFirstCardCommands)
            return
        }

        // send queued reconcile commands as they are

        val pendingReconcileCommands = doorState.pendingReconcileCommands
        if (pendingReconcileCommands != null) {
            doorState.pendingReconcileCommands = null
            logger.info(logPrefix + "doHandleGetRequest: pendingReconcileCommands:\n" + pendingReconcileCommands)
            ctx.status(200).result(pendingReconcileCommands)
            return
        }

        // if we get here, we need to build a new set of commands from queued changes

        val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
        val taskElements = ArrayList<ApiSyncTaskElement>()
        var count = 0
        // These sets are shared by every sync object type in this poll. They keep multicard
        // holders and revoked pins from being repeated within one batch.
        val seenMulCardCredHolderUnids = LinkedHashSet<Int>()
        val seenMulCardMainCardHolderUnids = LinkedHashSet<Int>()
        val revokedPinsThisBatch = LinkedHashSet<Int>()

        // a pending user reconcile queues a user table query whose reply is untracked

        if (doorState.userReconcilePending) {
            doorState.userReconcilePending = false
            // The flag is cleared here, and the query takes its id from the builder, so the id
            // counts toward the command id write-back.
            doorState.untrackedCommandIds().add(commandBuilder.query("user").commandId)
        }

        // bound the time spent assembling one getrequest reply

        val assemblyDeadline = System.currentTimeMillis() + getRequestAssemblyBudgetMs
        var elementsProcessed = 0
        var budgetSpent = false

        syncObjTypeLoop@ for (syncObjType in syncObjTypes) {

            if (logger.isTraceEnabled) {
                logger.trace(doorState.logPrefix + "doHandleGetRequest: checking " + syncObjType)
            }

            val pojoClass: Class<*> = syncObjType.domainClass
            // -1 is passed to the tracker when maxChanges has no entry for the type.
            val max: Int = if (maxChanges.containsKey(syncObjType)) {
                maxChanges[syncObjType]!!
            } else {
                -1
            }

            val linkedSyncObjTypes = buildLinkedSyncObjSubTypes(syncObjType)
            val syncObjTypeSyncStateElements = if (linkedSyncObjTypes.isNotEmpty()) {
                doorState.syncStateTracker.getSyncStateElements_ToProcess_WithLinked(
                    session,
                    syncObjType,
                    linkedSyncObjTypes,
                    max
                )!!
            } else {
                doorState.syncStateTracker.getSyncStateElements_ToProcess(
                    session,
                    syncObjType,
                    max
                )!!
            }

            // The tracker's map must hold INSERT, UPDATE and DELETE entries, even empty ones, or
            // these !! throw.
            val syncStateElements_Insert = syncObjTypeSyncStateElements[SyncActionType.INSERT]!!
            val syncStateElements_Update = syncObjTypeSyncStateElements[SyncActionType.UPDATE]!!
            val syncStateElements_Delete = syncObjTypeSyncStateElements[SyncActionType.DELETE]!!

            // Within one type, inserts go first, then updates, then deletes. Across types, the
            // order of syncObjTypes decides.
            val pojoSyncStateElements = ArrayList<SyncStateElement>()
            pojoSyncStateElements.addAll(syncStateElements_Insert)
            pojoSyncStateElements.addAll(syncStateElements_Update)
            pojoSyncStateElements.addAll(syncStateElements_Delete)

            val pojoSyncStateElementsSize = pojoSyncStateElements.size
            if (pojoSyncStateElementsSize > 0) {
                if (logger.isDebugEnabled) {
                    logger.debug(
                        doorState.logPrefix + "doHandleGetRequest: " +
                                "SyncStateElement syncObjType=" + syncObjType + " count: " +
                                "insert=" + syncStateElements_Insert.size + " " +
                                "update=" + syncStateElements_Update.size + " " +
                                "delete=" + syncStateElements_Delete.size + " " +
                                "total=" + pojoSyncStateElementsSize
                    )
                }
            } else {
                if (logger.isTraceEnabled) {
                    logger.trace(
                        doorState.logPrefix + "doHandleGetRequest: " +
                                "SyncStateElement syncObjType=" + syncObjType + " count: " +
                                "insert=" + syncStateElements_Insert.size + " " +
                                "update=" + syncStateElements_Update.size + " " +
                                "delete=" + syncStateElements_Delete.size + " " +
                                "total=" + pojoSyncStateElementsSize
                    )
                }
            }

            // Privilege changes skip the per-element loop. They do not count toward
            // elementsProcessed and are not checked against the assembly deadline.
            if (syncObjType == SyncObjType.PRIV) {

                // privilege changes are applied as one batch

                if (pojoSyncStateElementsSize > 0) {
                    applyPrivChanges(doorState, session, pojoSyncStateElements)
                }

                continue
            }

            // process the sse, the pojo, maybe a delete

            for (syncStateElement in pojoSyncStateElements) {

                // once the assembly budget is spent, leave the rest for the next poll

                if (elementsProcessed > 0 && System.currentTimeMillis() >= assemblyDeadline) {
                    budgetSpent = true
                    break@syncObjTypeLoop
                }

                elementsProcessed++

                val oRaw = DbFacade.getNoCache(session, pojoClass, syncStateElement.objUnid)

                // Data layout and cred holder changes are handled before the null and filter
                // check, so a missing row is passed on to their handlers as null.
                if (syncObjType == SyncObjType.DATA_LAYOUT) {
                    applyDataLayoutChange(doorState, session, syncStateElement, oRaw)

                    continue
                }

                if (syncObjType == SyncObjType.CRED_HOLDER) {
                    applyCredHolderChange(doorState, session, syncStateElement, oRaw, seenMulCardCredHolderUnids, revokedPinsThisBatch, taskElements)
                    continue
                }

                // A missing row, or one the tracker's filters reject, is treated as a delete.
                if (oRaw != null && doorState.syncStateTracker.passesFilters(oRaw)) {
                    var update = true

                    // check sub types against pojo managed by this element
                    var skipDueToSubType = false
                    val syncObjSubType = SyncObjSubType.forObjectIfSyncObj(oRaw)
                    if (syncObjSubType != null) {
                        if (syncObjSubType !in syncObjSubTypes) {
                            skipDueToSubType = true
                            if (logger.isDebugEnabled) {
                                logger.debug(doorState.logPrefix + "skipDueToSubType=true for syncObjSubType=" + syncObjSubType)
                            }
                        }
                    }

                    val taskElement = ApiSyncTaskElement(
                        syncStateElement,
                        syncObjType,
                        pojoClass,
                        syncStateElement.objUnid,
                        oRaw,
                        buildSyncUpdateSpecUpdate(linkedSyncObjTypes, oRaw)
                    )

                    // skip a version parked after repeated device rejection

                    val syncUpdateSpec = taskElement.syncUpdateSpec
                    // The parked check keys on the type, the unid and the spec's objVersion, which
                    // is null when there is no spec.
                    if (doorState.isParkedForRejection(syncObjType, syncStateElement.objUnid, syncUpdateSpec?.objVersion)) {
                        update = false
                        if (logger.isDebugEnabled) {
                            logger.debug(
                                doorState.logPrefix + "doHandleGetRequest: " +
                                        "${pojoClass.simpleName}: skipping " +
                                        "unid=${syncStateElement.objUnid}, parked after repeated device rejection"
                            )
                        }
                    }

                    // The || chain short-circuits, so holdOrSettleHybridBio runs only when the
                    // element is not parked and passes the sub-type, filter and bio-access checks.
                    // Reordering these calls changes which of them run for an element.
                    if (update && (skipDueToSubType || skipDueToFilter(doorState, oRaw) ||
                        skipBioWithoutDeviceAccess(doorState, oRaw) ||
                        holdOrSettleHybridBio(doorState, session, oRaw, taskElement))) {
                        // skip adding this one
                        update = false
                    }

                    if (update) {
                        try {

                            if (logger.isDebugEnabled) {
                                logger.debug(
                                    doorState.logPrefix + "doHandleGetRequest: " +
                                            "${pojoClass.simpleName}: adding ${ObjRef(pojoClass, oRaw)}"
                                )
                            }

                            domain2ApiUpdate(doorState, taskElement, session, seenMulCardCredHolderUnids, seenMulCardMainCardHolderUnids)

                            count++

                            if (syncObjType == SyncObjType.CRED) {
                                // Bio deletes for an invalid cred are added only after its update
                                // converted without an exception.
                                addBioDeletesForInvalidCred(doorState, session, oRaw as Cred, taskElements)
                            }

                        } catch (e: UnconvertableDomainObjectException) {

                            // SkipDomainObjectException is expected and logged at debug. Any other
                            // conversion failure is logged as a warning.
                            if (e is SkipDomainObjectException) {
                                if (logger.isDebugEnabled) {
                                    logger.debug(
                                        doorState.logPrefix + "doHandleGetRequest: " +
                                                "${pojoClass.simpleName}: SkipDomainObjectException for ${ObjRef(oRaw)}: $e"
                                    )
                                }
                            } else {
                                logger.warn(
                                    doorState.logPrefix + "doHandleGetRequest: " +
                                            "${pojoClass.simpleName}: UnconvertableDomainObjectException for ${ObjRef(oRaw)}: $e"
                                )
                            }

                            // a cred that can't be converted is revoked once it
                            // no longer grants access to the door

                            if (syncObjType == SyncObjType.CRED) {
                                val cred = oRaw as Cred
                                // The task element is never added for this cred, because both
                                // branches end in continue. While the cred still grants door
                                // access, only its bio deletes are queued.
                                if (doorState.domain2ZkOmni.grantsDoorAccess(cred)) {
                                    addBioDeletesForInvalidCred(doorState, session, cred, taskElements)
                                    continue
                                }
                                // revocation walkthrough in addCredRevocationCommands
                                val credRevoke = buildSyncUpdateSpecUpdate(linkedSyncObjTypes, cred)
                                // The REVOKED tag marks this spec as a revocation rather than a
                                // normal update.
                                credRevoke.remoteTag = "REVOKED"
                                addCredRevocation(doorState, session, syncStateElement, pojoClass, cred, credRevoke, revokedPinsThisBatch, taskElements)
                                continue
                            }

                            // settle bio deletes that need no device command

                            if (syncObjType == SyncObjType.BIO_SAMPLE_DATA) {
                                if (settleBioDeleteNotSent(doorState, session, syncStateElement)) {
                                    continue
                                }
                                if (settleBioDeleteSharingDeviceRow(doorState, session, syncStateElement)) {
                                    continue
                                }
                            }

                            // collect the delete information and continue

                            try {

                                if (logger.isDebugEnabled) {
                                    logger.debug(
                                        doorState.logPrefix + "doHandleGetRequest: " +
                                                "${pojoClass.simpleName}: adding delete unid=${syncStateElement.objUnid}"
                                    )
                                }

                                val taskElementDelete = ApiSyncTaskElement(
                                    syncStateElement,
                                    syncObjType,
                                    pojoClass,
                                    syncStateElement.objUnid,
                                    null,
                                    null
                                )

                                domain2ApiDelete(doorState, taskElementDelete, session)

                                // the delete travels on the update's task element

                                taskElement.apiDelete = taskElementDelete.apiDelete

                                count++

                            } catch (e: UnconvertableDomainObjectException) {

                                if (e is SkipDomainObjectException) {
                                    logger.info(
                                        doorState.logPrefix + "doHandleGetRequest: " +
                                                "${pojoClass.simpleName}: adding delete: " +
                                                "SkipDomainObjectException for unid=${syncStateElement.objUnid}: $e"
                                    )
                                } else {
                                    logger.warn(
                                        doorState.logPrefix + "doHandleGetRequest: " +
                                                "${pojoClass.simpleName}: adding delete: " +
                                                "UnconvertableDomainObjectException for unid=${syncStateElement.objUnid}: $e"
                                    )
                                }
                            }
                        }
                    }

                    // Parked or skipped elements are still collected. Without apiUpdate or
                    // apiDelete they yield no commands below.
                    taskElements.add(taskElement)

                } else {

                    // a cred that is gone or filtered out is revoked

                    if (syncObjType == SyncObjType.CRED) {
                        val spec = SyncUpdateSpec.buildDelete(pojoClass, syncStateElement.objUnid)
                        addCredRevocation(doorState, session, syncStateElement, pojoClass, null, spec, revokedPinsThisBatch, taskElements)
                        continue
                    }

                    if (syncObjType == SyncObjType.BIO_SAMPLE_DATA) {
                        if (settleBioDeleteNotSent(doorState, session, syncStateElement)) {
                            continue
                        }
                        if (settleBioDeleteSharingDeviceRow(doorState, session, syncStateElement)) {
                            continue
                        }
                    }

                    // no pojo, just collect the delete information and continue

                    val taskElement = ApiSyncTaskElement(
                        syncStateElement,
                        syncObjType,
                        pojoClass,
                        syncStateElement.objUnid,
                        null,
                        SyncUpdateSpec.buildDelete(pojoClass, syncStateElement.objUnid)
                    )

                    logger.info(doorState.logPrefix + "doHandleGetRequest: " +
                            "${pojoClass.simpleName}: adding delete unid=${syncStateElement.objUnid}")

                    try {

                        if (logger.isDebugEnabled) {
                            logger.debug(
                                doorState.logPrefix + "doHandleGetRequest: " +
                                        "${pojoClass.simpleName}: adding delete unid=${syncStateElement.objUnid}"
                            )
                        }

                        domain2ApiDelete(doorState, taskElement, session)

                        count++

                    } catch (e: UnconvertableDomainObjectException) {

                        if (e is SkipDomainObjectException) {
                            logger.info(
                                doorState.logPrefix + "doHandleGetRequest: " +
                                        "${pojoClass.simpleName}: adding delete: " +
                                        "SkipDomainObjectException for unid=${syncStateElement.objUnid}: $e"
                            )
                        } else {
                            logger.warn(
                                doorState.logPrefix + "doHandleGetRequest: " +
                                        "${pojoClass.simpleName}: adding delete: " +
                                        "UnconvertableDomainObjectException for unid=${syncStateElement.objUnid}: $e"
                            )
                        }
                    }

                    taskElements.add(taskElement)
                }
            }

            if (logger.isTraceEnabled) {
                logger.trace(doorState.logPrefix + "doHandleGetRequest: " +
                        "${pojoClass.simpleName}: taskElements.size=${taskElements.size} count=$count")
            }

        }

        // turn the collected task elements into device commands

        for (taskElement in taskElements) {

            // cred revocations build their own commands
            val credRevocation = taskElement.apiDelete as? CredRevocation
            // A revocation is found through the apiDelete slot and is handled before any apiUpdate
            // check.
            if (credRevocation != null) {
                addCredRevocationCommands(doorState, commandBuilder, credRevocation, taskElement.syncUpdateSpec!!)
                continue
            }

            // When both apiUpdate and apiDelete are set, only the update commands are built.
            val commands = if (taskElement.apiUpdate != null) {

                when(taskElement.syncObjType) {

                    SyncObjType.HOL_TYPE -> {
                        // no commands for holiday types
                        emptyList()
                    }

                    SyncObjType.HOL -> {

                        // The cast checks only that this is a List, because of generic type
                        // erasure. A wrong element type fails later, inside update.
                        val apiUpdate = taskElement.apiUpdate as? List<Holiday> ?: emptyList()
                        apiUpdate.map { cmdObject ->
                            commandBuilder.update(cmdObject)
                        }
                    }

                    SyncObjType.SCHED -> {
                        val apiUpdate = taskElement.apiUpdate as TimeZone
                        listOf(commandBuilder.update(apiUpdate))
                    }

                    // A UserTuple update yields a list of commands, not a single one.
                    SyncObjType.CRED_HOLDER -> {
                        commandBuilder.update(taskElement.apiUpdate as UserTuple)
                    }

                    SyncObjType.CRED -> {
                        when (val apiUpdate = taskElement.apiUpdate) {

                            is UserTuple -> {
                                commandBuilder.update(apiUpdate)
                            }

                            is MulCardCredApiUpdate -> {
                                val cmds = mutableListOf<TableRecordCommand>()
                                apiUpdate.userTuple?.let {
                                    cmds.addAll(commandBuilder.update(it))
                                }
                                apiUpdate.mulCardUser?.let {
                                    cmds.add(commandBuilder.update(it))
                                }
                                cmds.toList()
                            }

                            else -> {
                                // This throw leaves the handler before the counter is written back
                                // below.
                                throw IllegalStateException("Unexpected apiUpdate type for CRED: ${apiUpdate?.javaClass?.name}")
                            }
                        }
                    }

                    SyncObjType.BIO_SAMPLE_DATA -> {
                        when (val apiUpdate = taskElement.apiUpdate) {

                            is TemplateV10ApiUpdate -> {
                                listOf(commandBuilder.update(apiUpdate))
                            }

                            is BioPhotoApiUpdate -> {
                                listOf(commandBuilder.update(apiUpdate))
                            }

                            is BioDataApiUpdate -> {
                                listOf(commandBuilder.update(apiUpdate))
                            }

                            else -> {
                                logger.warn(logPrefix + "doHandleGetRequest: BIO_SAMPLE_DATA apiUpdate is not TemplateV10ApiUpdate / BioPhotoApiUpdate / BioDataApiUpdate: ${apiUpdate?.javaClass}")
                                emptyList()
                            }
                        }
                    }

                    SyncObjType.DATA_FORMAT -> {
                        when (val apiUpdate = taskElement.apiUpdate) {
                            is WGFormat -> {
                                listOf(commandBuilder.update(apiUpdate))
                            }
                            else -> {
                                logger.warn(logPrefix + "doHandleGetRequest: DATA_FORMAT apiUpdate is not WGFormat: ${apiUpdate?.javaClass}")
                                emptyList()
                            }
                        }
                    }

                    else -> {
                        logger.warn(logPrefix + "doHandleGetRequest: unhandled SyncObjType: ${taskElement.syncObjType}")
                        emptyList()
                    }
                }
            } else if (taskElement.apiDelete != null) {

                when(taskElement.syncObjType) {

                    SyncObjType.HOL_TYPE -> {
                        // no commands for holiday types
                        emptyList()
                    }

                    SyncObjType.HOL -> {
                        val apiDelete = taskElement.apiDelete as? List<HolidayDelete> ?: emptyList()
                        apiDelete.map { cmdObject ->
                            commandBuilder.delete(cmdObject)
                        }
                    }

                    SyncObjType.SCHED -> {
                        listOf(commandBuilder.delete(taskElement.apiDelete as TimeZoneDelete))
                    }

                    SyncObjType.BIO_SAMPLE_DATA -> {
                        when (val apiDelete = taskElement.apiDelete) {

                            is TemplateV10Delete -> {
                                listOf(commandBuilder.delete(apiDelete))
                            }

                            is BioPhotoDelete -> {
                                listOf(commandBuilder.delete(apiDelete))
                            }

                            is BioDataDelete -> {
                                listOf(commandBuilder.delete(apiDelete))
                            }

                            else -> {
                                logger.warn(logPrefix + "doHandleGetRequest: BIO_SAMPLE_DATA apiDelete is not TemplateV10Delete / BioPhotoDelete / BioDataDelete: ${apiDelete?.javaClass}")
                                emptyList()
                            }
                        }
                    }

                    SyncObjType.DATA_FORMAT -> {
                        when (val apiDelete = taskElement.apiDelete) {
                            is WGFormatDelete -> {
                                listOf(commandBuilder.delete(apiDelete))
                            }
                            else -> {
                                logger.warn(logPrefix + "doHandleGetRequest: DATA_FORMAT apiDelete is not WGFormatDelete: ${apiDelete?.javaClass}")
                                emptyList()
                            }
                        }
                    }

                    else -> {
                        logger.warn(logPrefix + "doHandleGetRequest: unhandled SyncObjType: ${taskElement.syncObjType}")
                        emptyList()
                    }
                }
            } else {
                emptyList()
            }

            // userauthorize deletes are untracked and recorded as authorization
            // replacements; every other command maps to the task's sync update spec
            if (commands.isNotEmpty()) {
                // Writes to syncUpdateSpecsByCommandId happen under the map's own monitor, so any
                // reader of the map must take the same lock.
                synchronized(doorState.syncUpdateSpecsByCommandId) {
                    taskElement.syncUpdateSpec?.let { spec ->
                        for (command in commands) {
                            // A userauthorize DELETE gets no sync update spec, so its reply
                            // settles nothing. Its id is only recorded as untracked and as an
                            // authorization replacement.
                            if (command.tableName == "userauthorize" && command.operation == "DELETE") {
                                doorState.untrackedCommandIds().add(command.commandId)
                                doorState.authorizationReplacementCommandIds().add(command.commandId)
                            } else {
                                doorState.syncUpdateSpecsByCommandId[command.commandId] = spec
                            }
                        }
                    }
                }
            }
        }

        // Write the builder's counter back so the next poll continues after every id handed out
        // here, including the user query id.
        doorState.commandId = commandBuilder.commandId

        // An empty builder means nothing was queued, and not even a user query was added.
        if (commandBuilder.commands.isEmpty()) {
            if (logger.isTraceEnabled) {
                logger.trace(logPrefix + "doHandleGetRequest: no commands to send")
            }
            result = "OK"
            if (logger.isTraceEnabled) {
                logger.trace(logPrefix + "doHandleGetRequest: " + result)
            }
            ctx.status(200).result(result)
            return
        }

        logger.info(
            logPrefix + "doHandleGetRequest: sending ${commandBuilder.commands.size} commands from " +
                    "$elementsProcessed sync changes" + (if (budgetSpent) ", the rest on the next poll" else "")
        )

        for (command in commandBuilder.commands) {
            logger.info(" " + redactForLogging(command.toString()))
        }

        result = commandBuilder.build()
        logger.info(logPrefix + "doHandleGetRequest:\n" + redactForLogging(result))

        ctx.status(200).result(result)
    }

    private fun doHandleDeviceCmd(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        val body = ctx.body()
        logger.info(logPrefix + "doHandleDeviceCmd: ${body}")

        val lines = body.split("\r?\n".toRegex())

        val resultLines = mutableListOf<String>()

        // The last parsed command, so that a following non-command line can be attributed to it
        var prevDeviceCmd: DeviceCmd? = null

        // Blank lines are skipped, so blank separators between an ack and its data line do not
        // stop that line from being routed by prevDeviceCmd.
        for (line in lines.filter {it.isNotBlank()}) {
            if (line.startsWith("ID=")) {
                val deviceCmd: DeviceCmd
                try {
                    deviceCmd = DeviceCmd.parse(line)
                } catch (ex: Exception) {
                    logger.warn(logPrefix + "doHandleDeviceCmd: offending line: ${line}")
                    logger.warn(logPrefix + "doHandleDeviceCmd: failed to parse line: ${ex}", ex)
                    // One unparseable ack rejects the whole body with 400 and no ack echo. Acks
                    // earlier in the loop have already updated sync state and cleared their
                    // tracking entries.
                    ctx.status(400).result("Invalid body")
                    return
                }

                // A refusal of the userauthorize DELETE sent ahead of a re-sent device user is only logged as a
                // warning and not treated as a failed command.
                val authorizeDeleteRefused = doorState.authorizationReplacementCommandIds().remove(deviceCmd.commandId)
                        && (deviceCmd.returnValue != 0)

                // The replacement-id removal above runs on every ack, so that commandId is
                // consumed whether or not the device refused it.
                if (authorizeDeleteRefused) {
                    logger.warn(logPrefix + "doHandleDeviceCmd: ${deviceCmd}: the device refused the userauthorize DELETE ahead of a re-sent device user with ${zkOmniReturnCodeText(deviceCmd.returnValue)}; harmless if the user had no time rules on the device, otherwise its earlier time rules remain alongside the new one")
                } else {
                    if (deviceCmd.returnValue != 0) {
                        logger.warn(logPrefix + "doHandleDeviceCmd: ${deviceCmd}")
                    } else {
                        logger.info(logPrefix + "doHandleDeviceCmd: ${deviceCmd}")
                    }
                }

                // Removing the spec means a repeated ack for the same commandId finds none and
                // falls into the no-spec branch.
                val syncUpdateSpec = synchronized (doorState.syncUpdateSpecsByCommandId) {
                    doorState.syncUpdateSpecsByCommandId.remove(deviceCmd.commandId)
                }

                doorState.staticState.onAck(deviceCmd.commandId, deviceCmd.returnValue)

                // Only negative returns withdraw awaited events. A positive nonzero return still
                // leaves them expected.
                if (deviceCmd.returnValue < 0) {
                    // The device did NOT accept this commandId so discard any awaited event with this commandId!
                    doorState.expectedDeviceEvents.withdraw(deviceCmd.commandId)
                }

                // Confirm the door mode this ack (if any) acknowledges: a clean success reports the mode, a
                // refusal only logs the failure and leaves the previous mode reported.
                when (val outcome = doorState.doorModeConfirmation.onAck(deviceCmd.commandId, deviceCmd.returnValue)) {
                    is DoorModeConfirmation.Outcome.Confirmed -> {
                        logger.info(logPrefix + "doHandleDeviceCmd: device confirmed door mode ${Logging.doorModeToString(outcome.doorMode)} (commandId=${deviceCmd.commandId})")
                        DbFacade.beginTransactionIfNotActive(session)
                        reportDoorMode(session, door, logPrefix, outcome.doorMode)
                    }
                    is DoorModeConfirmation.Outcome.Refused -> {
                        // Log only -- the previous door mode stays reported.
                        val doorModeStr: String = Logging.doorModeToString(outcome.doorMode)
                        logger.warn(logPrefix + "doHandleDeviceCmd: device refused door mode ${doorModeStr}: ${outcome.commandType} commandId=${deviceCmd.commandId} ${zkOmniReturnCodeText(outcome.returnValue)}; the previous door mode stays reported")
                    }
                    null -> Unit
                }

                if (syncUpdateSpec == null) {
                    // Untracked commands, SET OPTIONS and CONTROL DEVICE commands have no syncUpdateSpec;
                    // only warn about the others.
                    if (!doorState.untrackedCommandIds().remove(deviceCmd.commandId)
                            && deviceCmd.commandType != "SET OPTIONS"
                            && !deviceCmd.commandType.startsWith("CONTROL DEVICE")) {
                        logger.warn(logPrefix + "doHandleDeviceCmd: no syncUpdateSpec for commandId=${deviceCmd.commandId}")
                    }
                } else {
                    // Any nonzero return counts as a rejection here, positive or negative,
                    // although only negative ones withdrew awaited events above.
                    if (deviceCmd.returnValue != 0) {
                        // The device did NOT accept the change (nonzero return), so do NOT advance the sync state
                        // for this entity; it is retried on the next poll unless it is now parked.
                        val objType: SyncObjType = syncUpdateSpec.objType
                        val objUnid: Int = syncUpdateSpec.objUnid
                        val nowParked = doorState.noteRejection(objType, objUnid, syncUpdateSpec.objVersion, deviceCmd.returnValue, MAX_REJECTED_ATTEMPTS)
                        logger.warn(logPrefix + "doHandleDeviceCmd: device rejected commandId=${deviceCmd.commandId} (${deviceCmd.commandType}) for ${syncUpdateSpec.objType} unid=${syncUpdateSpec.objUnid} with ${zkOmniReturnCodeText(deviceCmd.returnValue)}; sync state NOT advanced" + (if (nowParked) "; parked, it will not be re-sent until it changes or the door is resynced" else "; will retry on the next poll"))
                        if (nowParked) {
                            raiseRejectionParkedEvt(session, door, doorState, logPrefix, syncUpdateSpec, deviceCmd.returnValue)
                        }
                    } else {
                        logger.info(logPrefix + "doHandleDeviceCmd: syncUpdateSpec for commandId=${deviceCmd.commandId}: ${syncUpdateSpec}")
                        // The device accepted it so if it still has a rejection record it is now resolved: clear it.
                        val objType: SyncObjType = syncUpdateSpec.objType
                        val objUnid: Int = syncUpdateSpec.objUnid
                        doorState.clearRejection(objType, objUnid)
                        // A transaction is opened only when this ack writes to the database, so
                        // acks that change nothing leave the session untouched.
                        DbFacade.beginTransactionIfNotActive(session)
                        doorState.syncStateTracker.execute(session, syncUpdateSpec)
                    }
                }

                if (deviceCmd.commandType == "UPGRADE") {
                    handleUpgradeResult(session, door, doorState, logPrefix, deviceCmd)
                }

                // Every parsed ack is echoed back, e.g. "ID=7&Return=-1&CMD=SET OPTIONS",
                // including failed ones.
                val resultLine = "ID=${deviceCmd.commandId}&Return=${deviceCmd.returnValue}&CMD=${deviceCmd.commandType}"

                // Nonzero returns are logged as warnings, except the refused userauthorize DELETE handled above.
                if (deviceCmd.returnValue != 0 && !authorizeDeleteRefused) {
                    logger.warn(logPrefix + "doHandleDeviceCmd: ${resultLine}")
                } else {
                    logger.info(logPrefix + "doHandleDeviceCmd: ${resultLine}")
                }

                resultLines += resultLine
                prevDeviceCmd = deviceCmd
            } else {
                logger.info("prevDeviceCmd: ${prevDeviceCmd}")
                logger.info("non-command-response line: ${line}")

                // Only lines following a GET OPTIONS ack are processed. Other non-command lines,
                // and any that come before the first ack, are logged and dropped.
                if (prevDeviceCmd?.commandType == "GET OPTIONS") {
                    doHandleGetOptionsResult(line, ctx, session, door, doorState, logPrefix)
                }
            }
        }

        // Acks are separated by blank lines, e.g. two acks give "A\r\n\r\n\r\nB". A body with no
        // acks still gets 200 with an empty result.
        val result = resultLines.joinToString("\r\n\r\n\r\n")
        logger.info(logPrefix + "doHandleDeviceCmd: responding with ${result}")

        ctx.status(200).result(result)
    }

    private fun doHandlePostQueryData(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        // Table data is answered by its own handler. Any other POST body is parsed as an options
        // result and answered with "OK".
        if (ctx.queryParam("type")==QUERY_DATA_TYPE_TABLE_DATA) {
            doHandlePostQueryData_TableData(ctx, session, doorState, logPrefix, ctx.queryParam("tablename"))
        } else {
            val body = ctx.body()
            logger.info(logPrefix + "doHandlePostQueryData: ${redactForLogging(body)}")
            doHandleGetOptionsResult(body, ctx, session, door, doorState, logPrefix)
            val result = "OK"
            logger.info(logPrefix + "doHandlePostQueryData: responding with ${result}")
            ctx.status(200).result(result)
        }
    }

    private fun reportDoorMode(session: Session, door: Door, logPrefix: String, doorMode: DoorMode) {
        logger.info(logPrefix + "reportDoorMode: ${Logging.doorModeToString(doorMode)}")
        // The door is reported through its Dev aspect state, with the event code taken from the
        // mode being reported.
        dbFacade.changeDevAspectState(logPrefix, session, door,
                arrayOf<DevAspectStateDelta>(DoorModeDelta(
                        doorMode,
                        EvtBuilder(CommonDoorModes.doorModeToEvtCode(doorMode)) )))
    }

    /**
     * Handle the body data responding to GET OPTIONS.
     */
    private fun doHandleGetOptionsResult(body: String, ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        val deserializer = CommaSeparatedFormDataDeserializer()
        val properties: Map<String, String>
        try {
            properties = deserializer.deserialize(body)
        } catch (e: Exception) {
            logger.warn(doorState.logPrefix + "doHandleGetOptionsResult: Unable to deserialize form data: " + e, e)
            // The error is rethrown after logging, so no pending command, clock sync or version
            // update happens for this reply.
            throw e
        }
        val firmwareVersion = properties[PostRegistryPropertyKeys.FIRMWARE_VERSION]

        // get the MachineTZ property and compare to the door's details
        // if MachineTZ needs to be updated, send SET OPTIONS with MachineTZFunOn=1 and the target MachineTZ
        val machineTz = properties[PostRegistryPropertyKeys.MACHINE_TZ]
        val machineTzFunOn = properties[PostRegistryPropertyKeys.MACHINE_TZ_FUN_ON]

        // get the DaylightSavingTimeOn property and compare to the door's details
        // - DaylightSavingTimeOn, value of 0 means disable daylight saving times, value of 1 means enable daylight saving times
        // if DaylightSavingTimeOn needs to be updated, send SET OPTIONS with the target DaylightSavingTimeOn
        val daylightSavingsTimesOn = properties[PostRegistryPropertyKeys.DAYLIGHT_SAVINGS_TIME_ON]
        val daylightSavingsTimeMode = properties[PostRegistryPropertyKeys.DAYLIGHT_SAVINGS_MODE]

        // The user StartTime/EndTime are sent in the DateFmtFunOn=1 encoding; warn when
        // the device doesn't report it.
        val dateFormatFunctionOn = properties[PostRegistryPropertyKeys.DATE_FORMAT_FUNCTION_ON]
        // A missing DateFmtFunOn also triggers this warning. Only a warning is logged; no option
        // is changed.
        if (dateFormatFunctionOn != "1") {
            logger.warn(logPrefix + "doHandleGetOptionsResult: device reports DateFmtFunOn=" +
                    dateFormatFunctionOn + " (firmware " + firmwareVersion + "); user StartTime/EndTime are sent in the " +
                    "DateFmtFunOn=1 encoding, which only firmware v2.3.0 or later supports")
        }

        // Refresh the door's time zone so the latest value is used.
        doorState.refreshTimeZone(door)

        // NEGOTIATED mode: record the device's reported multi-bio capabilities.
        if (VL_BIO_PUSH_MODE == VlBioPushMode.NEGOTIATED) {
            // The three values are passed as reported and may be null when the device omits them.
            updateMultiBioCapabilities(session, doorState,
                dataSupport = properties[PostRegistryPropertyKeys.MULTI_BIO_DATA_SUPPORT],
                photoSupport = properties[PostRegistryPropertyKeys.MULTI_BIO_PHOTO_SUPPORT],
                version = properties[PostRegistryPropertyKeys.MULTI_BIO_VERSION])
        }

        // The JVM default zone id is passed along with the door.
        val doorTimeZone = DbFacade.getTimeZone(door, DateTimeZone.getDefault().id)
        val dateTimeZone = DateTimeZone.forID(doorTimeZone)
        // This is the standard offset at the current instant, with no daylight saving added;
        // daylight saving is switched separately through DaylightSavingTimeOn. In summer in
        // America/New_York it is still -18000000 ms.
        val standardOffset = dateTimeZone.getStandardOffset(System.currentTimeMillis())
        // A null ignoreDaylightSavings counts as false, so the target DaylightSavingTimeOn is "1".
        val ignoreDaylightSavings = door.ignoreDaylightSavings ?: false

        logger.info(logPrefix + "doHandleGetOptionsResult: doorTimeZone=" + doorTimeZone +
                ", standardOffset=" + standardOffset +
                ", ignoreDaylightSavings=" + ignoreDaylightSavings +
                ", reported MachineTZ=" + machineTz + " MachineTZFunOn=" + machineTzFunOn +
                " DaylightSavingTimeOn=" + daylightSavingsTimesOn + " DLSTMode=" + daylightSavingsTimeMode)
        val targetMachineTz = Domain2ZkOmni.formatTimeZoneOffset(standardOffset)
        val targetDaylightSavingsTimesOn = if (ignoreDaylightSavings) "0" else "1"

        // SET OPTIONS parameters gather here as comma-joined key=value pairs. Each block adds a
        // comma only when something is already present, so there is never a leading or doubled
        // comma. Example: "MachineTZFunOn=1,MachineTZ=<offset>,Door1InTimeAPB=60".
        var setOptionsCommandParam = ""

        // MachineTZ update
        if (machineTz != targetMachineTz || machineTzFunOn != "1") {
            logger.info(logPrefix + "doHandleGetOptionsResult: MachineTZ needs to be updated " +
                    machineTz + "->" + targetMachineTz + " (MachineTZFunOn=" + machineTzFunOn + ")")
            if (setOptionsCommandParam.isNotEmpty()) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "MachineTZFunOn=1,MachineTZ=" + targetMachineTz
        } else {
            logger.info(logPrefix + "doHandleGetOptionsResult: MachineTZ is already correct: " + machineTz)
        }

        // DaylightSavingTimeOn update
        if (daylightSavingsTimesOn != targetDaylightSavingsTimesOn) {
            logger.info(logPrefix + "doHandleGetOptionsResult: DaylightSavingTimeOn needs to be updated " +
                    daylightSavingsTimesOn + "->" + targetDaylightSavingsTimesOn)
            if (setOptionsCommandParam.isNotEmpty()) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "DaylightSavingTimeOn=" + targetDaylightSavingsTimesOn
        } else {
            logger.info(logPrefix + "doHandleGetOptionsResult: DaylightSavingTimeOn is already correct: " + daylightSavingsTimesOn)
        }

        // Door1InTimeAPB - APB duration configuration
        val door1InTimeApb = properties[PostRegistryPropertyKeys.DOOR1_IN_TIME_APB]
        val doorConfig = door.doorConfig
        val apbConfig = doorConfig?.apbConfig
        // Door1InTimeAPB gets a non-zero value only for DOOR-method APB with apbTimed true. A null
        // duration then becomes 60; any other setup, including no doorConfig, gives 0.
        val targetApbDuration = if (apbConfig?.apbMethod == ApbMethod.DOOR && true == apbConfig.apbTimed)
            apbConfig.apbTimedDuration ?: DEFAULT_APB_DURATION_SECONDS else 0
        val targetApbDurationStr = targetApbDuration.toString()
        if (door1InTimeApb != targetApbDurationStr) {
            logger.info(logPrefix + "doHandleGetOptionsResult: Door1InTimeAPB needs to be updated " +
                    door1InTimeApb + "->" + targetApbDurationStr)
            if (setOptionsCommandParam.isNotEmpty()) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "Door1InTimeAPB=" + targetApbDurationStr
        } else {
            logger.info(logPrefix + "doHandleGetOptionsResult: Door1InTimeAPB is already correct: " + door1InTimeApb)
        }

        // MulCardUserFunOn - Multi-card user feature
        // Switched on or off on the device according to MULTI_CARD_USER_MODE_ENABLED.
        val mulCardUserFunOn = properties[PostRegistryPropertyKeys.MUL_CARD_USER_FUN_ON]
        val targetMulCardUserFunOn = if (MULTI_CARD_USER_MODE_ENABLED) "1" else "0"
        if (mulCardUserFunOn != targetMulCardUserFunOn) {
            logger.info(logPrefix + "doHandleGetOptionsResult: MulCardUserFunOn needs to be updated " +
                    mulCardUserFunOn + "->" + targetMulCardUserFunOn)
            if (setOptionsCommandParam.isNotEmpty()) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "MulCardUserFunOn=$targetMulCardUserFunOn"
        } else {
            logger.info(logPrefix + "doHandleGetOptionsResult: MulCardUserFunOn is already correct: " + mulCardUserFunOn)
        }

        // Door1MultiCardOpenDoor - Multi-card door open feature
        // Enabled when the door has a MultiCredDoorAccessRestriction via DoorConfig.multiCredDoorAccessRestriction
        val door1MultiCardOpenDoor = properties[PostRegistryPropertyKeys.DOOR1_MULTI_CARD_OPEN_DOOR]
        val multiCredRestriction = doorConfig?.multiCredDoorAccessRestriction
        val targetMultiCardValue = if (multiCredRestriction != null) "1" else "0"
        val multiCardEnabled = multiCredRestriction != null
        logger.info(logPrefix + "doHandleGetOptionsResult: multiCredRestriction=" +
                multiCredRestriction?.unid + ", multiCardEnabled=" + multiCardEnabled +
                ", reported Door1MultiCardOpenDoor=" + door1MultiCardOpenDoor)
        if (door1MultiCardOpenDoor != targetMultiCardValue) {
            logger.info(logPrefix + "doHandleGetOptionsResult: Door1MultiCardOpenDoor needs to be updated " +
                    door1MultiCardOpenDoor + "->" + targetMultiCardValue)
            if (setOptionsCommandParam.isNotEmpty()) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "Door1MultiCardOpenDoor=" + targetMultiCardValue
        } else {
            logger.info(logPrefix + "doHandleGetOptionsResult: Door1MultiCardOpenDoor is already correct: " + door1MultiCardOpenDoor)
        }

        // Build multi-card group mappings when multi-card is enabled, otherwise clear them
        if (multiCardEnabled && multiCredRestriction != null) {
            buildMultiCardMappings(doorState, multiCredRestriction, session, logPrefix)
        } else {
            // With multi-card off, the group mappings are cleared so stale groups are not used.
            doorState.credHolderTypeGroupMap.clear()
        }

        // Door1FirstCardOpenDoor - First-card unlock feature
        // Enabled when the default door mode has firstCredUnlock set.
        val door1FirstCardOpenDoor = properties[PostRegistryPropertyKeys.DOOR1_FIRST_CARD_OPEN_DOOR]
        val defaultDoorMode = doorConfig?.defaultDoorMode
        // A null doorConfig, mode or flag counts as disabled.
        val firstCardEnabled = defaultDoorMode?.firstCredUnlock == true
        val targetFirstCardValue = if (firstCardEnabled) "1" else "0"
        logger.info(logPrefix + "doHandleGetOptionsResult: defaultDoorMode.firstCredUnlock=" +
                defaultDoorMode?.firstCredUnlock + ", firstCardEnabled=" + firstCardEnabled +
                ", reported Door1FirstCardOpenDoor=" + door1FirstCardOpenDoor)
        if (door1FirstCardOpenDoor != targetFirstCardValue) {
            logger.info(logPrefix + "doHandleGetOptionsResult: Door1FirstCardOpenDoor needs to be updated " +
                    door1FirstCardOpenDoor + "->" + targetFirstCardValue)
            if (setOptionsCommandParam.isNotEmpty()) {
                setOptionsCommandParam += ","
            }
            setOptionsCommandParam += "Door1FirstCardOpenDoor=$targetFirstCardValue"
        } else {
            logger.info(logPrefix + "doHandleGetOptionsResult: Door1FirstCardOpenDoor is already correct: " + door1FirstCardOpenDoor)
        }

        // Build or clear first-card records based on firstCredUnlock setting.
        if (firstCardEnabled) {
            buildFirstCardRecords(doorState, door, session, logPrefix)
        } else {
            // Feature disabled — delete all existing first-card records
            val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
            commandBuilder.delete(FirstCardDelete.ALL)
            val commandsStr = commandBuilder.build()
            if (commandsStr.isNotEmpty()) {
                doorState.pendingFirstCardCommands = commandsStr
                doorState.commandId = commandBuilder.commandId
                logger.info(logPrefix + "doHandleGetOptionsResult: Built delete-all command for first-card (disabled)")
            }
        }

        // NewVFStyles - don't overwrite a known value with a blank one.
        val reportedNewVfStyles = properties[REGPARAM_NEW_VF_STYLES]
        // A blank or missing NewVFStyles keeps the earlier value.
        if (reportedNewVfStyles != null && reportedNewVfStyles.isNotBlank()) {
            doorState.newVfStyles = reportedNewVfStyles
        }

        // Door mode
        // Until the asserted policy state is ready, the door mode is left as it is and a
        // policy state push is requested.
        if (!isPolicyStateReady()) {
            // Until the policy state is ready, Door1VerifyType is not compared, the static state
            // is not reconciled and the confirmation is left as it is. The other options above are
            // still queued.
            logger.info(logPrefix + "doHandleGetOptionsResult: door mode left as it is until this task has the asserted policy state; Door1VerifyType=" +
                    properties["Door1VerifyType"])
            requestPolicyStatePush(door.unid, "GET OPTIONS before the policy state was ready")
        } else {
            val door1VerifyType = properties["Door1VerifyType"]
            // The style check reads the stored doorState.newVfStyles, so it sees the NewVFStyles
            // value from this same reply. That value was taken above, unless it was blank or
            // missing.
            val newVerifyStyle = DoorVerifyType.isNewStyle(doorState.newVfStyles, door1VerifyType)
            val effectiveDoorMode: DoorMode = effectiveDevStateMgr.effectiveDoorMode(door, DEFAULT_DOOR_MODE)
            // The bio-only technology from the door's ZK Omni DevModConfig, null otherwise.
            val bioOnlyTechnology = (door.devModConfig?.takeIf { it.type == DevModConfigType.DOOR_ZK_OMNI }
                ?.let { ObjectModel.proxySafeCast(it, ZkOmniDoorDevModConfig::class.java) })?.bioOnlyTechnology
            val targetVerifyType = DoorVerifyType.toVerifyType(effectiveDoorMode, newVerifyStyle, doorState.newVfStyles, bioOnlyTechnology)
            logger.info(logPrefix + "doHandleGetOptionsResult: effectiveDoorMode=" + Logging.doorModeToString(effectiveDoorMode) +
                ", bioOnlyTechnology=" + bioOnlyTechnology +
                ", NewVFStyles=" + doorState.newVfStyles +
                ", newVerifyStyle=" + newVerifyStyle +
                ", reported Door1VerifyType=" + door1VerifyType +
                ", target Door1VerifyType=" + targetVerifyType)

            // Is the effective door mode statically pinned by CONTROL DEVICE? Then
            // Door1VerifyType is not applied at all; otherwise the verification is
            // reconciled via SET OPTIONS Door1VerifyType.
            val staticTarget = DoorStaticState.of(effectiveDoorMode)
            // Whether this door mode is carried out on the device; false for a mode that
            // can't be expressed (Door1VerifyType skipped).
            var doorModeEnforced: Boolean
            // Whether the SET OPTIONS written this tick carries the mode's Door1VerifyType target.
            var setOptionsAppliesDoorMode = false

            // In a static mode the door mode is still counted as enforced, even though
            // Door1VerifyType is not compared.
            if (staticTarget != DoorStaticState.NONE) {
                // Fully static mode - Door1VerifyType is not applied.
                logger.info(logPrefix + "doHandleGetOptionsResult: door mode " + Logging.doorModeToString(effectiveDoorMode) +
                    " is enforced as " + staticTarget + " by CONTROL DEVICE; leaving Door1VerifyType=" + door1VerifyType)
                doorModeEnforced = true
            } else {
                doorModeEnforced = true
                if (targetVerifyType == null) {
                    // A mode that can't be expressed: leave Door1VerifyType untouched.
                    logger.warn(logPrefix + "doHandleGetOptionsResult: door mode " + Logging.doorModeToString(effectiveDoorMode) +
                        " cannot be expressed as a device verification mode (newVerifyStyle=" + newVerifyStyle + "); leaving Door1VerifyType=" + door1VerifyType)
                    doorModeEnforced = false
                } else if (!DoorVerifyType.matches(door1VerifyType, targetVerifyType, newVerifyStyle)) {
                    // Compare the reported value with the target in the verify style's encoding.
                    logger.info(logPrefix + "doHandleGetOptionsResult: Door1VerifyType needs to be updated " + door1VerifyType + "->" + targetVerifyType)
                    if (setOptionsCommandParam.isNotEmpty()) {
                        setOptionsCommandParam += ","
                    }
                    setOptionsCommandParam += "Door1VerifyType=$targetVerifyType"
                    setOptionsAppliesDoorMode = true
                } else {
                    logger.info(logPrefix + "doHandleGetOptionsResult: Door1VerifyType is already correct: " + door1VerifyType)
                }
            }

            // Reconcile the static state with its target.
            val appliedStaticState = doorState.staticState.applied
            // The applied state is read before reconcile(), so the log shows the state as it was
            // before this tick. The returned CONTROL DEVICE commands also decide whether a
            // confirmation waits on them.
            val staticStateCommands = doorState.staticState.reconcile(staticTarget)
            logger.info(logPrefix + "doHandleGetOptionsResult: static state target=" + staticTarget +
                " applied=" + appliedStaticState + " -> CONTROL DEVICE " + staticStateCommands)

            // Report the applied door mode once the device has acknowledged it, only for a
            // mode this tick enforces.
            if (doorModeEnforced) {
                // expect() is told whether this tick sends the mode by SET OPTIONS or by CONTROL
                // DEVICE. It returns null while the device has not yet acknowledged the mode, and
                // then nothing is reported.
                val confirmedDoorMode = doorState.doorModeConfirmation.expect(
                    effectiveDoorMode, setOptionsAppliesDoorMode, staticStateCommands.isNotEmpty())
                if (confirmedDoorMode != null) {
                    reportDoorMode(session, door, logPrefix, confirmedDoorMode)
                } else {
                    logger.info(logPrefix + "doHandleGetOptionsResult: door mode " + Logging.doorModeToString(effectiveDoorMode) +
                        " is reported once the device acknowledges it (SET OPTIONS: " + setOptionsAppliesDoorMode +
                        ", CONTROL DEVICE: " + staticStateCommands.isNotEmpty() + ")")
                }
            } else {
                // A mode that can't be expressed: any pending confirmation cannot complete, so stop it.
                doorState.doorModeConfirmation.clear()
            }
        }

        // store the SET OPTIONS command - if command necessary
        if (setOptionsCommandParam.isNotEmpty()) {
            logger.info(logPrefix + "doHandleGetOptionsResult: setting pendingSetOptionsCommand using: " + setOptionsCommandParam)

            val command = SetOptionsCommand(COMMAND_ID_TO_BE_SET_LATER, setOptionsCommandParam)
            doorState.pendingSetOptionsCommand = command
        } else {
            // When every option already matches, any earlier pending SET OPTIONS is dropped.
            doorState.pendingSetOptionsCommand = null
        }

        // A clock sync is requested on every reply that parsed, whether or not any option changed.
        doorState.pendingClockSync = true

        // record the firmware version as the door's software version
        if (firmwareVersion != null) {
            // This runs only when FirmVer was reported; otherwise the stored software version is
            // left unchanged.
            dbFacade.changeDevAspectState(doorState.logPrefix, session, doorState.doorRef.unid, DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion))
        }
    }

    /**
     * Build multi-card user mappings from a MultiCredDoorAccessRestriction.
     *
     * Builds the MultiMCard commands for the restriction and stores them in
     * [DoorState.pendingMultiMCardCommands].
     */
    private fun buildMultiCardMappings(
        doorState: DoorState,
        restriction: MultiCredDoorAccessRestriction,
        session: Session,
        logPrefix: String
    ) {
        val domain2ZkOmni = doorState.domain2ZkOmni

        // Assign groups for the CredHolderTypes of the restriction's elements
        val elements = restriction.elements ?: emptySet()
        for (element in elements) {
            val credHolderType = element.credHolderType
            // CredHolderTypes without a unid get no group.
            if (credHolderType?.unid == null) continue

            // Groups are assigned before toMultiMCard runs so the record can look them up. When
            // the group limit is hit, the type is logged and skipped and the rest continue.
            try {
                doorState.credHolderTypeGroupMap.assignNextGroup(credHolderType.unid)
            } catch (e: MaxCredHolderTypeGroupException) {
                logger.warn("${logPrefix}buildMultiCardMappings: ${e.message}")
            }
        }

        // The builder continues numbering from the door's commandId. The advanced id is stored
        // back only when commands were built.
        val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
        val doorNo = 1

        // Delete all existing multi-card dtos
        commandBuilder.delete(MultiMCardDelete.ALL)

        // Build MultiMCard dto: ONE record for the entire restriction
        try {
            val multiMCard = domain2ZkOmni.toMultiMCard(restriction, doorNo, 0, doorState.credHolderTypeGroupMap)
            commandBuilder.update(multiMCard)
            logger.info("${logPrefix}buildMultiCardMappings: Added MultiMCard for restriction unid=${restriction.unid}")
        } catch (e: UnconvertableDomainObjectException) {
            logger.warn("${logPrefix}buildMultiCardMappings: Skipping restriction unid=${restriction.unid}: ${e.message}")
        }

        val commandsStr = commandBuilder.build()
        if (commandsStr.isNotEmpty()) {
            doorState.pendingMultiMCardCommands = commandsStr
            doorState.commandId = commandBuilder.commandId
            logger.info("${logPrefix}buildMultiCardMappings: Built ${commandBuilder.commands.size} multi-card commands")
        } else {
            // Clears any commands left pending from an earlier build.
            doorState.pendingMultiMCardCommands = null
            logger.info("${logPrefix}buildMultiCardMappings: No multi-card commands to send")
        }
    }

    /**
     * Build first-card dtos from the synced Creds of this door.
     *
     * Sends a FirstCard dto for every synced Cred whose
     * DoorAccessModifiers.firstCredUnlock == true, and stores the commands in
     * [DoorState.pendingFirstCardCommands].
     */
    private fun buildFirstCardRecords(
        doorState: DoorState,
        door: Door,
        session: Session,
        logPrefix: String
    ) {
        val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
        val doorNo = 1
        val timezone = 1

        // Delete all existing first-card dtos
        commandBuilder.delete(FirstCardDelete.ALL)

        var firstCardCount = 0

        // Iterate the synced CRED elements
        val credSyncElements = doorState.syncStateTracker.getSyncStateElements_NoChange(
            session, SyncObjType.CRED, 0
        )

        for (syncElement in credSyncElements) {
            try {
                // Load the Cred to check DoorAccessModifiers
                val cred = DbFacade.getNoCache(session, Cred::class.java, syncElement.objUnid) as Cred?
                if (cred == null) {
                    logger.debug("${logPrefix}buildFirstCardRecords: Cred not found for objUnid=${syncElement.objUnid}")
                    continue
                }

                // Check if firstCredUnlock is enabled via DoorAccessModifiers
                val accessModifiers = AccessTransaction.getDoorAccessModifiers(cred)
                // Comparing with `== true` also treats a null flag as off.
                if (accessModifiers.firstCredUnlock == true) {
                    val firstCard = FirstCard(
                        doorNo = doorNo,
                        timezone = timezone,
                        pin = deviceSidePinForCred(cred) ?: continue  // The device user's PIN; none, no record
                    )
                    commandBuilder.update(firstCard)
                    firstCardCount++
                    logger.info("${logPrefix}buildFirstCardRecords: Added first-card record for cred unid=${cred.unid}")
                }
            } catch (e: Exception) {
                logger.warn("${logPrefix}buildFirstCardRecords: Error processing cred objUnid=${syncElement.objUnid}: ${e.message}")
            }
        }

        val commandsStr = commandBuilder.build()
        if (commandsStr.isNotEmpty()) {
            doorState.pendingFirstCardCommands = commandsStr
            doorState.commandId = commandBuilder.commandId
            logger.info("${logPrefix}buildFirstCardRecords: Built ${commandBuilder.commands.size} first-card commands ($firstCardCount first-card users)")
        } else {
            doorState.pendingFirstCardCommands = null
            logger.info("${logPrefix}buildFirstCardRecords: No first-card commands to send")
        }
    }

    /**
     * Build remoteTag for multi-card user credential SyncStateElements.
     *
     * Format: "MCU:cred_holder_unid:card_number_hex"
     *
     * @param credHolderUnid The CredHolder UNID
     * @param cardNoHex Card number (hex string), null for user-only element
     * @return Remote tag for the SyncStateElement
     */
    private fun buildMulCardCredRemoteTag(credHolderUnid: Int, cardNoHex: String?): String {
        // For example, (42, "1A2B") gives "MCU:42:1A2B" and (42, null) gives "MCU:42:", which
        // parseMulCardCredRemoteTag reads back as (42, null).
        return "MCU:$credHolderUnid:${cardNoHex ?: ""}"
    }

    private fun parseMulCardCredRemoteTag(remoteTag: String?): Pair<Int, String?>? {
        if (remoteTag == null || !remoteTag.startsWith("MCU:")) {
            return null
        }

        // With `limit = 2`, any further colons stay inside the card part. "MCU:42:" gives (42,
        // null), "MCU:42" gives null because it has only one part, and "MCU:x:1A" gives null
        // because the unid is not a number.
        val parts = remoteTag.removePrefix("MCU:").split(":", limit = 2)
        if (parts.size != 2) {
            return null
        }

        val credHolderUnid = parts[0].toIntOrNull() ?: return null
        val cardNoHex = parts[1].ifEmpty { null }

        return Pair(credHolderUnid, cardNoHex)
    }

    /**
     * Build the ApiDelete object for a sync task element based on object type.
     *
     * Dispatches deletion commands by SyncObjType:
     * - HOL_TYPE: Removes the holiday type slot
     * - HOL: Deletes Holiday records from the device
     * - SCHED: Deletes Timezone records from the device
     * - BIO_SAMPLE_DATA: Deletes the biometric record named by the element's remote tag
     * - DATA_FORMAT: Deletes the WGFormat in the freed slot
     * - Others: Not yet supported
     *
     * @param doorState Door state for device state access
     * @param taskElement The task element to build the delete for
     * @param session Database session
     */
    private fun domain2ApiDelete(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session) {
        val remoteTag = taskElement.syncStateElement.remoteTag

        taskElement.apiDelete = when (taskElement.syncObjType) {
            SyncObjType.HOL_TYPE -> {
                // Holiday types only free their slot in the map, and the device is sent nothing.
                val slot = doorState.holTypeSlotMap.parseRemoteTag(remoteTag)
                if (slot != null) {
                    doorState.holTypeSlotMap.removeHolType(taskElement.objUnid)
                    logger.info("${doorState.logPrefix}domain2ApiDelete: HOL_TYPE removed slot $slot for unid=${taskElement.objUnid}")
                } else {
                    logger.debug("${doorState.logPrefix}domain2ApiDelete: HOL_TYPE has no valid remoteTag: $remoteTag")
                }
                null  // No delete command for holiday types
            }

            SyncObjType.HOL -> {
                if (remoteTag != null) {
                    val dates = parseHolidayRemoteTag(remoteTag)
                    if (dates.isNotEmpty()) {
                        // Only the date of each parsed pair is used. Repeated dates collapse so
                        // each date gets a single HolidayDelete.
                        val uniqueDates = dates.map { it.first }.distinct()
                        logger.info("${doorState.logPrefix}domain2ApiDelete: HOL deleting ${uniqueDates.size} holiday dates for unid=${taskElement.objUnid}")
                        uniqueDates.map { HolidayDelete(it) }
                    } else {
                        logger.warn("${doorState.logPrefix}domain2ApiDelete: HOL has no valid dates in remoteTag: $remoteTag")
                        null
                    }
                } else {
                    logger.debug("${doorState.logPrefix}domain2ApiDelete: HOL has no remoteTag")
                    null
                }
            }

            SyncObjType.SCHED -> {
                // The slot is read from the remote tag before the schedule is removed from the
                // map, and that slot is then deleted on the device.
                val slot = doorState.timezoneSlotMap.parseRemoteTag(remoteTag)
                if (slot != null) {
                    doorState.timezoneSlotMap.removeSchedule(taskElement.objUnid)
                    TimeZoneDelete(slot)
                } else {
                    logger.warn("${doorState.logPrefix}domain2ApiDelete: SCHED has no valid remoteTag: $remoteTag")
                    null
                }
            }

            SyncObjType.BIO_SAMPLE_DATA -> {
                PinRevocation.bioDeleteForRemoteTag(bioRemoteTagOf(taskElement.syncStateElement)).also {
                    if (it == null) {
                        logger.warn("${doorState.logPrefix}domain2ApiDelete: BIO_SAMPLE_DATA has no usable remoteTag: $remoteTag")
                    }
                }
            }

            SyncObjType.DATA_FORMAT -> {
                // The slot is read from the remote tag before the format is removed from the map,
                // and the WGFormat in that slot is deleted.
                val slot = doorState.dataFormatSlotMap.parseRemoteTag(remoteTag)
                if (slot != null) {
                    doorState.dataFormatSlotMap.removeFormat(taskElement.objUnid)
                    WGFormatDelete(slot)
                } else {
                    logger.warn("${doorState.logPrefix}domain2ApiDelete: DATA_FORMAT has no valid remoteTag: $remoteTag")
                    null
                }
            }

            else -> null
        }

        if (taskElement.apiDelete == null) {
            logger.warn("${doorState.logPrefix}domain2ApiDelete: TODO: ${taskElement.syncObjType} for remoteTag=$remoteTag")
        }
    }

    /**
     * Apply the current state of a CredHolder that has just changed.
     *
     * A CredHolder that fails the door's filters is treated like a deleted one. In multi-card
     * user mode:
     *
     * - Has credentials -> settle the element only.
     * - No credentials and opens this door -> push a device user (once per batch) and tag the
     *   element as pushed here.
     * - Pushed here, no longer opens this door and no cred element tracks its pin -> revoke the
     *   device user ([CredRevocation], once per batch).
     * - Otherwise -> settle the element without the pushed-here tag.
     *
     * @param element The CredHolder element that changed (update or delete)
     */
    private fun applyCredHolderChange(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        oRaw: Any?,
        seenMulCardCredHolderUnids: MutableSet<Int>,
        revokedPinsThisBatch: MutableSet<Int>,
        taskElements: MutableList<ApiSyncTaskElement>
    ) {
        // A CredHolder that is missing, fails the tracker's filters or is skipped by the door
        // filter becomes null here, and from then on is handled exactly like a deleted one.
        val credHolder = if (oRaw != null && doorState.syncStateTracker.passesFilters(oRaw) &&
            !skipDueToFilter(doorState, oRaw)
        ) oRaw as CredHolder else null
        val pin = element.objUnid
        // Whether this door already pushed the CredHolder as a device user
        val pushedHere = element.unid != null &&
            element.remoteTag == credHolderPushedHereTag(pin!!)
        val pojoClass = CredHolder::class.java

        if (MULTI_CARD_USER_MODE_ENABLED) {
            if (credHolder != null && credHolder.creds.isNotEmpty()) {
                settleCredHolderElement(doorState, session, element, credHolder, pushedHere)
                return
            }
            if (credHolder != null && credHolderOpensDoor(doorState, credHolder)) {
                // `add` returns false for a CredHolder already pushed earlier in this batch. The
                // repeat only settles its element, so one device user gets one push task.
                if (!seenMulCardCredHolderUnids.add(pin!!)) {
                    settleCredHolderElement(doorState, session, element, credHolder, pushedHere)
                    return
                }

                // Timezone slot of the CredHolder's schedule, claiming one if the schedule has
                // none yet; slot 1 without a schedule.
                val timezone = try {
                    doorState.domain2ZkOmni.getScheduleForCredHolder(credHolder)?.let {
                        doorState.timezoneSlotMap.getSlot(it.unid) ?: resolveSlotForUnpushedSched(doorState, it, session)
                    } ?: 1
                } catch (e: UnconvertableDomainObjectException) {
                    logger.info("${doorState.logPrefix}applyCredHolderChange: credHolder ${credHolder.unid} opens this door, but on no timezone slot yet: $e")
                    return
                }

                logger.info("${doorState.logPrefix}applyCredHolderChange: credHolder ${credHolder.unid} has no credentials and opens this door; pushing device user $pin")
                // The task's spec writes the pushed-here tag, so the element counts as pushed here
                // once the task is applied.
                val pushTask = ApiSyncTaskElement(element, SyncObjType.CRED_HOLDER, pojoClass,
                    pin, credHolder,
                    SyncUpdateSpec.buildUpdate(credHolder, credHolderPushedHereTag(pin), null))
                pushTask.apiUpdate = doorState.domain2ZkOmni.buildUserTupleForCredHolder(
                    credHolder, timezone, DATE_FORMAT_OPTION, doorState.credHolderTypeGroupMap
                )
                recordPushedPin(doorState, session, pin)
                taskElements += pushTask
                return
            }
            if (pushedHere) {
                // Only a pin that no cred element tracks is revoked, so a device user still backed
                // by a card stays. The pin goes into revokedPinsThisBatch only when the first test
                // passes, and `add` returns false on a repeat, so each pin is revoked at most once
                // per batch.
                if (!credElementTracksPin(doorState, session, pin!!) && revokedPinsThisBatch.add(pin)) {
                    logger.info("${doorState.logPrefix}applyCredHolderChange: credHolder $pin no longer opens this door; deleting device user $pin")

                    // A gone CredHolder gets its element deleted. A present one keeps its element
                    // but loses the pushed-here tag.
                    val spec = if (credHolder == null)
                        SyncUpdateSpec.buildDelete(pojoClass, pin)
                    else SyncUpdateSpec.buildUpdate(credHolder, null, null)

                    val revokeTask = ApiSyncTaskElement(element, SyncObjType.CRED_HOLDER, pojoClass,
                        pin, credHolder, spec)
                    revokeTask.apiDelete = CredRevocation(
                        pin,
                        null,
                        false,
                        bioElementsForPin(doorState, session, pin),
                    )
                    taskElements += revokeTask
                    return
                }
            }
            // Anything else clears the pushed-here tag. Either this door never pushed the user, or
            // a cred element still tracks the pin, or the pin was already revoked in this batch.
            settleCredHolderElement(doorState, session, element, credHolder, pushedHere = false)
            return
        }
        // With multi-card user mode off, the element keeps whatever pushed-here state it already
        // had.
        settleCredHolderElement(doorState, session, element, credHolder, pushedHere)
    }

    /** Remote tag of a CredHolder element whose device user was pushed by this door. */
    private fun credHolderPushedHereTag(pin: Int): String {
        return buildMulCardCredRemoteTag(pin, null)
    }

    /** Settle the CredHolder element: delete it for a gone CredHolder, otherwise update it (tagged when pushed here). */
    private fun settleCredHolderElement(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        credHolder: CredHolder?,
        pushedHere: Boolean
    ) {
        // No CredHolder and no stored element means there is nothing to delete or update.
        if (credHolder == null && element.unid == null) return
        DbFacade.beginTransactionIfNotActive(session)
        val syncStateTracker = doorState.syncStateTracker
        val spec = if (credHolder == null) {
            SyncUpdateSpec.buildDelete(CredHolder::class.java, element.objUnid)
        } else {
            val tag = if (pushedHere) credHolderPushedHereTag(credHolder.unid) else null
            SyncUpdateSpec.buildUpdate(credHolder, tag, null)
        }
        syncStateTracker.execute(session, spec)
    }

    /** Set the tag of the single CredHolder element for `credHolderUnid` to `tag`, transactionally. */
    private fun setCredHolderElementPushedHere(doorState: DoorState, session: Session, credHolderUnid: Int, pushedHere: Boolean) {
        val el = doorState.syncStateTracker.getPrimarySyncStateElement(session, SyncObjType.CRED_HOLDER, credHolderUnid)
        // For credHolderUnid 42, wantTag is "MCU:42:" when pushed here and null otherwise.
        val wantTag = if (pushedHere) credHolderPushedHereTag(credHolderUnid) else null
        // Only write when the tag changes: no element and nothing to tag needs nothing, and a
        // matching tag needs no database write.
        if ((el != null || pushedHere) && (el == null || el.remoteTag != wantTag)) {
            DbFacade.beginTransactionIfNotActive(session)
            // Keep the element's objTag, objVersion (-1 without one) and remoteExtra; only the tag changes.
            doorState.syncStateTracker.execute(
                session,
                SyncUpdateSpec.buildUpdate(
                    SyncObjType.CRED_HOLDER, credHolderUnid, el?.objTag, el?.objVersion ?: -1,
                    wantTag, el?.remoteExtra
                )
            )
        }
    }

    /**
     * True when some tracked credential element's remote tag names device user [pin].
     */
    private fun credElementTracksPin(doorState: DoorState, session: Session, pin: Int): Boolean =
        doorState.syncStateTracker.getSyncStateElements_AllForType(
            session, SyncObjType.CRED).any { element ->
            val (taggedPin, _) = parseMulCardCredRemoteTag(element.remoteTag) ?: return@any false
            taggedPin == pin
        }

    /**
     * Privileges changed: queue an update for each one that still exists and passes the filters,
     * a delete for the rest, and rewind every credential and credential-less credHolder the
     * changed privileges reach, directly or through a role, so they are pushed again.
     */
    internal fun applyPrivChanges(
        doorState: DoorState,
        session: Session,
        elements: List<SyncStateElement>,
    )
    {
        DbFacade.beginTransactionIfNotActive(session)
        val tracker = doorState.syncStateTracker

        val updateSpecs = mutableListOf<SyncUpdateSpec>()
        val changedPrivUnids = HashSet<Int>()
        for (element in elements) {
            // Read past the cache so a deleted privilege shows as null and is queued as a delete.
            val pojo = DbFacade.getNoCache(session, Priv::class.java, element.objUnid) as Priv?
            if (pojo == null || !tracker.passesFilters(pojo)) {
                updateSpecs.add(SyncUpdateSpec.buildDelete(Priv::class.java, element.objUnid))
                continue
            }
            // Only privileges that still exist and pass the filters have their bindings followed;
            // deleted or filtered ones just get a delete.
            changedPrivUnids.add(pojo.unid)
            updateSpecs.add(SyncUpdateSpec.buildUpdate(pojo, null, null))
        }

        if (changedPrivUnids.isNotEmpty()) {
            // The changed privileges plus the roles that carry them
            val privUnidsToCheck = changedPrivUnids +
                    unidsReachedByPrivs(session, "select b.role.unid from RolePrivBinding b where b.priv.unid in (:privUnids)",
                        changedPrivUnids)
            // Credentials bound directly plus those reached through their holder; the sum is a
            // set, so a credential reached both ways is rewound once.
            val credUnidsToPush =
                unidsReachedByPrivs(session, "select b.cred.unid from CredPrivBinding b where b.priv.unid in (:privUnids)",
                    privUnidsToCheck) +
                unidsReachedByPrivs(session,
                        "select c.unid from CredHolderPrivBinding b join b.credHolder h join h.creds c where b.priv.unid in (:privUnids)",
                        privUnidsToCheck)
            // A holder with no credentials is pushed through its own element, so it is rewound as
            // a CRED_HOLDER.
            val credlessHolderUnids = unidsReachedByPrivs(session,
                    "select h.unid from CredHolderPrivBinding b join b.credHolder h where b.priv.unid in (:privUnids) and h.creds is empty",
                    privUnidsToCheck)

            var rewound = 0
            val elementsToRewind =
                tracker.getPrimarySyncStateElements(session, SyncObjType.CRED_HOLDER, credlessHolderUnids) +
                tracker.getPrimarySyncStateElements(session, SyncObjType.CRED, credUnidsToPush)
            for (element in elementsToRewind) {
                // -1 marks an element as rewound. Elements already at -1 are skipped, so they are
                // neither updated again nor counted.
                if (element.objVersion == -1) continue
                element.objVersion = -1
                session.update(element)
                rewound++
            }
            if (rewound > 0)
            { logger.info(
                "${doorState.logPrefix}applyPrivChanges: ${changedPrivUnids.size} priv(s) " +
                "changed $changedPrivUnids; re-pushing the $rewound credential(s) and " +
                "credential-less credHolder(s) they reach")
            }
        }

        // The rewinds are made in the same transaction before the specs run.
        tracker.execute(session, updateSpecs)
    }

    /**
     * Runs [hql], which takes its privilege unids as the `privUnids` parameter, over [privUnids]
     * in chunks of 500 and collects the non-null unids it selects.
     */
    private fun unidsReachedByPrivs(session: Session, hql: String, privUnids: Collection<Int>): Set<Int>
    {
        val result = HashSet<Int>()
        // Keeps each IN list at 500 unids at most; 1200 unids run as 3 queries of 500, 500 and
        // 200. The set merges rows repeated across chunks.
        for (privUnidsChunk in privUnids.chunked(500)) {
            @Suppress("UNCHECKED_CAST")
            val rows = session.createQuery(hql).setParameterList("privUnids", privUnidsChunk).list() as List<Int?>
            for (unid in rows)
                if (unid != null) result.add(unid)
        }
        return result
    }

    /**
     * A DataLayout changed: rewind every data format element so it is re-evaluated, then queue
     * the layout's update, or its delete when [oRaw] is null or filtered out.
     */
    private fun applyDataLayoutChange(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        oRaw: Any?,
    )
    {
        DbFacade.beginTransactionIfNotActive(session)

        // Rewind every DATA_FORMAT element so it is re-evaluated against the changed layout
        var rewound = 0
        // Every data format is rewound, not only those of this layout.
        for (dfElement in doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.DATA_FORMAT)) {
            if (dfElement.objVersion == -1) continue
            dfElement.objVersion = -1
            session.update(dfElement)
            rewound++
        }
        if (rewound > 0)
            logger.info("${doorState.logPrefix}applyDataLayoutChange: DataLayout " +
                    "unid=${element.objUnid} changed; re-evaluating $rewound data format(s)")

        // The update takes the filtered object itself; the delete needs only the element's unid.
        if (oRaw != null && doorState.syncStateTracker.passesFilters(oRaw))
        { doorState.syncStateTracker.execute(session,
            SyncUpdateSpec.buildUpdate(oRaw as IntUnique, null, null)) }
        else
        { doorState.syncStateTracker.execute(session,
            SyncUpdateSpec.buildDelete(DataLayout::class.java, element.objUnid)) }
    }

    /**
     * This credential no longer opens this door. Works out what to take away on the device and
     * queues it as a delete task, or just applies [spec] when there is nothing to send.
     */
    private fun addCredRevocation(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        pojoClass: Class<*>,
        cred: Cred?,
        spec: SyncUpdateSpec,
        revokedPinsThisBatch: MutableSet<Int>,
        taskElements: MutableList<ApiSyncTaskElement>,
    )
    {
        // An element without a unid gets nothing: no task, and its spec is not applied.
        if (element.unid == null)
        { return }

        // A whole device user is revoked only once per batch; a credential already tagged
        // REVOKED has nothing left to send.
        val taggedAlreadyRevoked = (element.remoteTag == "REVOKED")
        val revocation = if (taggedAlreadyRevoked) null
                         else buildCredRevocation(doorState, session, element, cred)
        // Short-circuit: a per-card revocation never claims its PIN, while a whole-user revocation
        // claims it only the first time in this batch. A later whole-user revocation of the same
        // PIN falls through and only applies its spec.
        if (revocation != null && (revocation.perCardOnly ||
                                   revokedPinsThisBatch.add(revocation.pin)))
        {
            // A per-card revocation without the holder-grant flag leaves the credHolder element as
            // it is.
            if (revocation.keptByCredHolderGrant)
            {
                setCredHolderElementPushedHere(doorState, session, revocation.pin, true)
            }
            else if (!revocation.perCardOnly)
            {
                setCredHolderElementPushedHere(doorState, session, revocation.pin, false)
            }

            // The user keeps access, so its row is rewound to get its PIN recomputed.
            if (revocation.perCardOnly && (cred == null || DbFacade.getPin(cred) != null))
            { rewindDeviceUserRow(doorState, session, revocation.pin, element.objUnid) }

            // Per-card with no card number: there is nothing to mark lost on the device.
            if (revocation.perCardOnly && revocation.cardNoHex == null)
            {
                // No card to take away and the user keeps access through another credential
                logger.info("${doorState.logPrefix}addCredRevocation: credential " +
                        "${element.objUnid} no longer opens this door, but it carries no card and " +
                        "device user ${revocation.pin} keeps access through another " +
                        "credential; nothing to send")
                DbFacade.beginTransactionIfNotActive(session)
                doorState.syncStateTracker.execute(session, spec)
                return
            }

            // Set only for per-card revocations, when another credential of the user still carries
            // this card.
            if (revocation.cardStillCarriedBy != null)
            {
                // Another credential of the user carries the same card and still opens this door
                logger.info("${doorState.logPrefix}addCredRevocation: credential " +
                        "${element.objUnid} no longer opens this door, but card " +
                        "${revocation.cardNoHex} of device user ${revocation.pin} is " +
                        "also carried by credential ${revocation.cardStillCarriedBy}, which does; " +
                        "leaving the card as it is")
                DbFacade.beginTransactionIfNotActive(session)
                doorState.syncStateTracker.execute(session, spec)
                return
            }

            if (revocation.perCardOnly)
            { logger.info("${doorState.logPrefix}addCredRevocation: credential " +
                    "${element.objUnid} no longer opens this door; marking card " +
                    "${revocation.cardNoHex} of device user ${revocation.pin} lost") }
            else
            { logger.info("${doorState.logPrefix}addCredRevocation: credential " +
                    "${element.objUnid} no longer opens this door; deleting device user " +
                    "${revocation.pin} and ${revocation.bioElements.size} biometric(s)") }

            val revokeTask = ApiSyncTaskElement(element, SyncObjType.CRED, pojoClass,
                                         element.objUnid, cred, spec)
            // The task element carries the revocation, so the device delete is sent as part of the
            // task rather than here.
            revokeTask.apiDelete = revocation
            taskElements.add(revokeTask)
            return
        }

        // Only a failed lookup warns. A REVOKED tag, or a PIN already revoked in this batch,
        // reaches the spec below silently.
        if (revocation == null && !taggedAlreadyRevoked)
        {
            logger.warn(doorState.logPrefix +
                "addCredRevocation: cannot tell which device user credential ${element.objUnid} " +
                "was pushed as (remoteTag=${element.remoteTag}); a door resync reconciles the " +
                "device user table")
        }

        // Nothing to send to the device; just apply the spec
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(session, spec)
    }

    /**
     * Rewinds the sync elements that push device user [deviceUserPin] so its PIN is recomputed:
     * the credHolder's own element when it has no other credential, otherwise the elements of
     * its other credentials that are not tagged REVOKED.
     */
    private fun rewindDeviceUserRow(doorState: DoorState, session: Session,
                                    deviceUserPin: Int, revokedCredUnid: Int)
    {
        // deviceUserPin is read as a credHolder unid. When no such holder exists, nothing is
        // rewound.
        val credHolder = session.get(CredHolder::class.java, deviceUserPin)
            ?: return
        val remainingCreds = credHolder.creds.filter { it.unid != revokedCredUnid }
        val primaryElements =
            if (remainingCreds.isEmpty()) {
                // The holder has no other credential: rewind its own element
                listOfNotNull(doorState.syncStateTracker.getPrimarySyncStateElement(
                    session, SyncObjType.CRED_HOLDER, deviceUserPin))
            } else {
                // Credentials tagged REVOKED are left out, so a revoked card is not pushed back.
                remainingCreds
                    .mapNotNull { doorState.syncStateTracker.getPrimarySyncStateElement(
                        session, SyncObjType.CRED, it.unid) }
                    .filter { it.remoteTag != "REVOKED" }
            }
        DbFacade.beginTransactionIfNotActive(session)
        var rewound = 0
        for (element in primaryElements) {
            if (element.objVersion == -1) continue
            element.objVersion = -1
            session.update(element)
            rewound++
        }
        if (rewound > 0)
            logger.info("${doorState.logPrefix}rewindDeviceUserRow: credential " +
                    "$revokedCredUnid no longer opens this door; re-pushing device user " +
                    "$deviceUserPin so its PIN is recomputed")
    }

    /**
     * Works out what revoking [element]'s credential takes away on the device, or null when the
     * device user it was pushed as cannot be told.
     */
    private fun buildCredRevocation(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        cred: Cred?,
    ): CredRevocation?
    {
        // Here the PIN is the credential unid, so no other credential shares the device user.
        if (!MULTI_CARD_USER_MODE_ENABLED)
        { // The credential is its own device user: delete the whole user with its biometrics
          return CredRevocation(element.objUnid, null, false,
              bioElementsForPin(doorState, session, element.objUnid)) }

        // The device user and card come from the remote tag, or else from the credential itself
        val (deviceUserPin, cardNoHex) =
            parseMulCardCredRemoteTag(element.remoteTag).let {
                // The remote tag wins. The fallback PIN is the credHolder unid and the card is
                // credNum in lowercase hex (credNum 255 gives "ff"), or null without a cardPin.
                if (it != null) it
                else {
                    // No credential or no holder leaves the device user unknown; the caller logs a
                    // warning for the null.
                    val holderUnid = cred?.credHolder?.unid ?: return null
                    holderUnid to cred?.cardPin?.credNum?.toString(16)
                }
            }

        // The holder is looked up by the PIN, which in this mode is its unid. A missing holder, or
        // one that no longer opens the door, falls through to deleting the whole user.
        val holder = session.get(CredHolder::class.java, deviceUserPin)
        if (holder != null && credHolderOpensDoor(doorState, holder, element.objUnid))
        {
            // The user keeps access, so only this credential's card is taken away
            val keptByCredHolderGrant = holder.creds.none { it.unid == element.objUnid }
            // Whether the revoked credential is absent from the holder's creds is carried along;
            // the caller marks the credHolder element as pushed here when it is.
            if (cardNoHex == null)
            { return CredRevocation(deviceUserPin, null, true, emptyList(),
                                    keptByCredHolderGrant = keptByCredHolderGrant) }

            // The card numbers are compared ignoring case. The other credential must be valid and
            // open the door itself to keep the card on the device.
            val surviving = holder.creds.firstOrNull {
                it.unid != element.objUnid &&
                it.cardPin?.credNum?.toString(16).equals(cardNoHex, ignoreCase=true) &&
                doorState.domain2ZkOmni.getCredValidity(it) && credOpensDoor(doorState, it) }
            return CredRevocation(deviceUserPin, cardNoHex, true, emptyList(),
                                  surviving?.unid, keptByCredHolderGrant)
        }

        // Nothing else keeps the user: delete it with its biometrics
        return CredRevocation(deviceUserPin, null, false,
            bioElementsForPin(doorState, session, deviceUserPin))
    }

    // The first delete-user command is tracked under credSpec; each following command deletes
    // one biometric, in the order of bioDeletes.
    private fun addCredRevocationCommands(
        doorState: DoorState,
        commandBuilder: CommandBuilder,
        revocation: CredRevocation,
        credSpec: SyncUpdateSpec
    ) {
        val specsByCommandId = mutableMapOf<Int, SyncUpdateSpec>()
        if (revocation.perCardOnly) {
            // When perCardOnly is set, cardNoHex must be non-null or this throws. Only this one
            // command is tracked, and biometrics are left alone.
            val command = commandBuilder.update(MulCardUser(revocation.pin, revocation.cardNoHex!!, 1, 1, null, null, null))
            specsByCommandId[command.commandId] = credSpec
        } else {
            // Elements with no remote tag, or whose tag yields no biometric delete, are dropped
            // here. This keeps bioDeletes aligned one-to-one with the biometric commands
            // deleteUser builds from it.
            val bioDeletes = revocation.bioElements.mapNotNull { element ->
                PinRevocation.bioDeleteForRemoteTag(bioRemoteTagOf(element))?.let { element to it }
            }
            val commands = PinRevocation.deleteUser(
                commandBuilder,
                revocation.pin,
                MULTI_CARD_USER_MODE_ENABLED,
                bioDeletes.map { it.second }
            )
            // Command 0 and any command past the end of bioDeletes are tracked under credSpec.
            // Command i ≥ 1 maps to bioDeletes[i - 1], so with two biometric deletes, command 2
            // carries the second biometric's delete spec.
            commands.forEachIndexed { index, command ->
                val bioIndex = index - 1
                specsByCommandId[command.commandId] =
                    if (bioIndex in bioDeletes.indices) {
                        SyncUpdateSpec.buildDelete(BioSampleData::class.java, bioDeletes[bioIndex].first.objUnid)
                    } else {
                        credSpec
                    }
            }
        }
        // The map is filled locally and merged under the lock, so other holders of the lock see
        // all of this revocation's specs at once.
        synchronized(doorState.syncUpdateSpecsByCommandId) {
            doorState.syncUpdateSpecsByCommandId.putAll(specsByCommandId)
        }
    }

    private fun credOpensDoor(doorState: DoorState, cred: Cred): Boolean {
        if (doorState.syncStateTracker.passesFilters(cred) && !skipDueToFilter(doorState, cred)) {
            // Card numbers wider than 64 bits are never granted.
            val credNum = cred.cardPin?.credNum
            if (credNum != null && credNum.bitLength() > 64) {
                return false
            }
            return doorState.domain2ZkOmni.grantsDoorAccess(cred)
        }
        return false
    }

    private fun deviceUserOpensDoor(doorState: DoorState, cred: Cred): Boolean {
        if (!MULTI_CARD_USER_MODE_ENABLED) {
            return credOpensDoor(doorState, cred)
        }
        val credHolder = cred.credHolder ?: return false
        return credHolderOpensDoor(doorState, credHolder)
    }

    private fun credHolderOpensDoor(doorState: DoorState, credHolder: CredHolder, excludingCredUnid: Int? = null): Boolean {
        val creds = credHolder.creds.filter { it.unid != excludingCredUnid }
        // A holder with no remaining creds is judged on its own filters and access. Otherwise one
        // cred opening the door is enough.
        if (creds.isEmpty()) {
            return doorState.syncStateTracker.passesFilters(credHolder) && !skipDueToFilter(doorState, credHolder) &&
                    doorState.domain2ZkOmni.credHolderGrantsDoorAccess(credHolder)
        }
        return creds.any { credOpensDoor(doorState, it) }
    }

    internal fun deviceUserAuthorized(doorState: DoorState, session: Session, pin: Int): Boolean {
        if (MULTI_CARD_USER_MODE_ENABLED) {
            // The pin is a CredHolder unid in multi-card mode and a Cred unid otherwise. A missing
            // row means not authorized.
            val holder = session.get(CredHolder::class.java, pin) ?: return false
            return credHolderOpensDoor(doorState, holder)
        }
        val cred = session.get(Cred::class.java, pin) ?: return false
        return credOpensDoor(doorState, cred)
    }

    /**
     * Elements whose remote tag yields no pin never match and are dropped.
     */
    private fun bioElementsForPin(doorState: DoorState, session: Session, pin: Int): List<SyncStateElement> =
        doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.BIO_SAMPLE_DATA)
            .filter { PinRevocation.pinOfBioRemoteTag(bioRemoteTagOf(it)) == pin }

    /**
     * remoteTag wins; remoteExtra is used only when remoteTag is null.
     */
    private fun bioRemoteTagOf(element: SyncStateElement): String? =
        element.remoteTag ?: element.remoteExtra

    // Tracks which pins this device already holds; opened on first use.
    private fun pushedPinsTracker(doorState: DoorState, session: Session): SyncStateTracker =
        doorState.pushedPinsTracker ?: SyncStateTracker(
            SyncDestinationType.DEV,
            "serialNumber:" + doorState.doorRef.externalId,
            doorState.accountUnid,
            syncStateTrackerDevPlatform,
            doorState.logPrefix
        ).also {
            it.open(session)
            doorState.pushedPinsTracker = it
        }

    private fun devicePinObjType(): SyncObjType =
        if (MULTI_CARD_USER_MODE_ENABLED) SyncObjType.CRED_HOLDER else SyncObjType.CRED

    private fun recordPushedPin(doorState: DoorState, session: Session, pin: Int) {
        val pushedPins = pushedPinsTracker(doorState, session)
        // A pin already recorded is left as is, with no transaction started and no write.
        if (pushedPins.getPrimarySyncStateElement(session, devicePinObjType(), pin) != null) {
            return
        }
        DbFacade.beginTransactionIfNotActive(session)
        pushedPins.execute(session, SyncUpdateSpec.buildUpdate(devicePinObjType(), pin, null, 0, null, null))
    }

    private fun skipBioWithoutDeviceAccess(doorState: DoorState, o: Any?): Boolean {
        val bioSampleData = o as? BioSampleData ?: return false
        val bioCred = bioSampleData.sample?.cred ?: return false
        // A biometric is kept only when its credential is valid and its device user opens this
        // door. Objects that are not BioSampleData, or have no credential, are never skipped.
        if (doorState.domain2ZkOmni.getCredValidity(bioCred) && deviceUserOpensDoor(doorState, bioCred)) {
            return false
        }
        if (logger.isDebugEnabled) {
            logger.debug("${doorState.logPrefix}skipBioWithoutDeviceAccess: BioSampleData ${bioSampleData.unid}" +
                    ": its credential is disabled or expired, or its device user has no access to this door")
        }
        return true
    }

    private fun addBioDeletesForInvalidCred(
        doorState: DoorState,
        session: Session,
        cred: Cred,
        taskElements: MutableList<ApiSyncTaskElement>
    ) {
        // A valid credential keeps its biometrics, so nothing is deleted.
        if (doorState.domain2ZkOmni.getCredValidity(cred)) {
            return
        }
        val bioSampleDataClass = BioSampleData::class.java
        for (bioSampleData in cred.bioSamples.mapNotNull { it.data }) {
            val element = doorState.syncStateTracker
                .getPrimarySyncStateElement(session, SyncObjType.BIO_SAMPLE_DATA, bioSampleData.unid) ?: continue
            // A biometric already recorded as not sent is settled first, then one sharing a device
            // row. A device delete is built only when neither settles it.
            if (!settleBioDeleteNotSent(doorState, session, element) &&
                !settleBioDeleteSharingDeviceRow(doorState, session, element)) {
                val taskElement = ApiSyncTaskElement(
                    element,
                    SyncObjType.BIO_SAMPLE_DATA,
                    bioSampleDataClass,
                    element.objUnid,
                    null,
                    SyncUpdateSpec.buildDelete(bioSampleDataClass, element.objUnid)
                )
                domain2ApiDelete(doorState, taskElement, session)
                // When no device delete can be built, nothing is queued or logged for this
                // element.
                if (taskElement.apiDelete == null) {
                    continue
                }
                logger.info("${doorState.logPrefix}addBioDeletesForInvalidCred: credential ${cred.unid}" +
                        " is disabled or expired; deleting biometric ${bioRemoteTagOf(element)} from the device")
                taskElements.add(taskElement)
            }
        }
    }

    // Another live BioSampleData of the same pin that maps to the same device row, if any.
    private fun liveBioSharingDeviceRow(doorState: DoorState, session: Session, element: SyncStateElement): BioSampleData? {
        val remoteTag = bioRemoteTagOf(element) ?: return null
        val pin = PinRevocation.pinOfBioRemoteTag(remoteTag) ?: return null
        // In multi-card mode the pin is a CredHolder unid and all its creds are scanned. Otherwise
        // the pin is a single Cred unid.
        val creds: Collection<Cred> = if (MULTI_CARD_USER_MODE_ENABLED) {
            val holder = session.get(CredHolder::class.java, pin)
            holder?.creds ?: emptySet()
        } else {
            listOfNotNull(session.get(Cred::class.java, pin))
        }
        return creds.asSequence()
            .flatMap { it.bioSamples.asSequence() }
            .mapNotNull { it.data }
            .firstOrNull {
                // The element's own BioSampleData is excluded. The other sample must pass the same
                // checks as a push and produce the identical remote tag.
                it.unid != element.objUnid &&
                        doorState.syncStateTracker.passesFilters(it) &&
                        !skipDueToFilter(doorState, it) &&
                        !skipBioWithoutDeviceAccess(doorState, it) &&
                        buildBioSampleDataRemoteTag(it) == remoteTag
            }
    }

    // Returns true when the biometric is held back or recorded as not sent instead of being pushed.
    private fun holdOrSettleHybridBio(
        doorState: DoorState,
        session: Session,
        o: Any?,
        taskElement: ApiSyncTaskElement
    ): Boolean {
        // Only NEGOTIATED mode holds or settles biometrics. The other modes always let the push
        // proceed.
        if (VL_BIO_PUSH_MODE != VlBioPushMode.NEGOTIATED) {
            return false
        }
        val bioSampleData = o as? BioSampleData ?: return false
        val bioSample = bioSampleData.sample ?: return false
        // Technologies other than face and palm are never held here.
        val zkType = when (bioSample.technology) {
            BioTechnology.FACE -> 9
            BioTechnology.PALM -> 10
            else -> return false
        }
        // A null or false capability flag holds the biometric without writing any sync state.
        if (doorState.multiBioCapabilitiesKnown != true) {
            if (logger.isDebugEnabled) {
                logger.debug("${doorState.logPrefix}holdOrSettleHybridBio: BioSampleData ${bioSampleData.unid}" +
                        ": holding until the device reports its biometric capabilities")
            }
            return true
        }
        // Template formats are sent only as TEMPLATE with a matching version. Every other format
        // counts as a photo and needs PHOTO delivery.
        val isTemplate = bioSample.format == BioFormat.FACE_ZK_ACCESS || bioSample.format == BioFormat.PALM_ZK_ACCESS
        val delivery = HybridBio.delivery(zkType, doorState.multiBioPhotoSupport, doorState.multiBioDataSupport)
        val sent = if (isTemplate) {
            delivery == HybridBio.Delivery.TEMPLATE &&
                    HybridBio.versionMatches(
                        doorState.multiBioVersion,
                        zkType,
                        bioSample.formatVersionMajor,
                        bioSample.formatVersionMinor
                    )
        } else {
            delivery == HybridBio.Delivery.PHOTO
        }
        if (sent) {
            return false
        }
        // Without a spec the biometric is still held back, but no not-sent state is written.
        val spec = taskElement.syncUpdateSpec ?: return true
        spec.remoteTag = HYBRID_BIO_NOT_SENT_REMOTE_TAG
        logger.info("${doorState.logPrefix}holdOrSettleHybridBio: BioSampleData ${bioSampleData.unid}" +
                " (${bioSample.format}) is not the form this device takes (delivery=$delivery); recorded as not sent")
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(session, spec)
        return true
    }

    // A biometric recorded as not sent is deleted from the sync state without a device command.
    private fun settleBioDeleteNotSent(doorState: DoorState, session: Session, element: SyncStateElement): Boolean {
        if (element.remoteTag != HYBRID_BIO_NOT_SENT_REMOTE_TAG) {
            return false
        }
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(session, SyncUpdateSpec.buildDelete(BioSampleData::class.java, element.objUnid))
        return true
    }

    private fun updateMultiBioCapabilities(
        session: Session,
        doorState: DoorState,
        dataSupport: String?,
        photoSupport: String?,
        version: String?
    ) {
        // Only true when capabilities were already known, so the first report from a door never
        // triggers re-deciding; it just records the values.
        val changed = doorState.multiBioCapabilitiesKnown == true &&
                (
                        dataSupport != doorState.multiBioDataSupport ||
                                photoSupport != doorState.multiBioPhotoSupport ||
                                version != doorState.multiBioVersion
                        )
        // The new values are stored whether or not they changed, and before the mode check, so
        // they stay current in every push mode.
        doorState.multiBioDataSupport = dataSupport
        doorState.multiBioPhotoSupport = photoSupport
        doorState.multiBioVersion = version
        doorState.multiBioCapabilitiesKnown = true

        // In NEGOTIATED mode the push decision depends on the capability
        // fields above. When they change, clear the biometrics recorded as not
        // sent so they are decided again against the new values.
        if (!changed || VL_BIO_PUSH_MODE != VlBioPushMode.NEGOTIATED) {
            return
        }

        val notSent = doorState.syncStateTracker.getSyncStateElements_MatchingRemoteTag(
            session, SyncObjType.BIO_SAMPLE_DATA, -1, HYBRID_BIO_NOT_SENT_REMOTE_TAG
        )
        logger.info(
            doorState.logPrefix +
                    "updateMultiBioCapabilities: capabilities changed; re-deciding " +
                    "${notSent.size} biometric(s) recorded as not sent"
        )
        // Deleting these elements only drops the local "not sent" record; nothing is sent to the
        // device. The biometrics then count as unsynced and are decided again against the new
        // capabilities.
        DbFacade.beginTransactionIfNotActive(session)
        for (element in notSent) {
            doorState.syncStateTracker.execute(
                session,
                SyncUpdateSpec.buildDelete(BioSampleData::class.java, element.objUnid)
            )
        }
    }

    /**
     A BioSampleData is coming off this door, but its device row holds another
     BioSampleData that stays. Forgets the local record and leaves the row on
     the device. Returns false when the row is not shared that way.
     */
    private fun settleBioDeleteSharingDeviceRow(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement
    ): Boolean {
        // Without a unid there is nothing to compare against, so it is treated as not shared and
        // the caller handles the delete normally.
        if (element.unid == null) {
            return false
        }

        val live = liveBioSharingDeviceRow(doorState, session, element) ?: return false

        logger.info(
            doorState.logPrefix +
                    "settleBioDeleteSharingDeviceRow: BioSampleData ${element.objUnid} is " +
                    "coming off this door, but its device row ${bioRemoteTagOf(element)} holds " +
                    "BioSampleData ${live.unid}, which stays; leaving the row on the device"
        )

        // Only the local sync record is dropped and no device command is issued, so the shared row
        // stays on the device for the remaining BioSampleData.
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(
            session,
            SyncUpdateSpec.buildDelete(BioSampleData::class.java, element.objUnid)
        )
        return true
    }

    private fun doHandlePostQueryData_TableData(
        ctx: Context,
        session: Session,
        doorState: DoorState,
        logPrefix: String,
        tableName: String?
    ) {
        val postBody = ctx.body()

        if (tableName != "user") {
            // Only the user table is queried by this driver; any other table
            // is acknowledged and ignored.
            logger.warn(
                logPrefix +
                        "doHandlePostQueryData_TableData: table $tableName was not queried by " +
                        "this driver; ignoring ${postBody.length} bytes"
            )
            ctx.status(200).result("OK")
            return
        }

        // Remove the users this driver pushed that the door no longer authorizes.
        val rows = PinRevocation.parseDeviceUserRows(postBody)
        val pushedPins = pushedPinsTracker(doorState, session)
        // A pin is removed when this driver pushed it and its authorization is lost, unless its
        // removal is deferred.
        val toDelete = PinRevocation.pinsToRemove(
            rows,
            { pin ->
                isPushedPinAuthorizationLost(pushedPins, session, this, pin)
            },
            { pin -> isPinRemovalDeferred(this, doorState, session, pin) }
        )

        logger.info(
            logPrefix +
                    "doHandlePostQueryData_TableData: package ${ctx.queryParam("packidx")}/" +
                    "${ctx.queryParam("packcnt")} holds ${rows.size} device user(s); " +
                    "removing the ${toDelete.size} this driver pushed that the door no " +
                    "longer authorizes: ${toDelete}"
        )

        if (toDelete.isNotEmpty()) {
            val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
            for (pin in toDelete) {
                PinRevocation.deleteUser(
                    commandBuilder, pin, MULTI_CARD_USER_MODE_ENABLED, PinRevocation.untrackedBioDeletes(pin)
                )
            }

            // Every command built for these deletes is recorded in the door's untracked command
            // ids.
            for (cmd in commandBuilder.commands) {
                doorState.untrackedCommandIds().add(cmd.commandId)
            }
            // Appended to any commands still pending rather than replacing them; null counts as
            // empty.
            doorState.pendingReconcileCommands =
                (doorState.pendingReconcileCommands ?: "") + commandBuilder.build()
            // Carry the builder's next id back to the door so later commands do not reuse ids
            // already handed out.
            doorState.commandId = commandBuilder.commandId
        }

        ctx.status(200).result("user=${rows.size}")
    }

    /**
     Logs an Omni device requesting a protocol mode this driver does not
     implement, and raises an Evt at the door, once per serial number and
     requested mode. A changed mode is reported again.
     */
    private fun reportUnsupportedProtocolMode(
        session: Session,
        door: Door?,
        logPrefix: String,
        serialNumber: String,
        deviceType: String,
        pushVer: String?,
        context: String
    ) {
        // Check and record under one lock so concurrent requests from the same serial log and
        // raise the Evt once. The map holds the last mode seen per serial, so a different mode
        // overwrites it and is reported again.
        synchronized(unsupportedModeReported) {
            if (unsupportedModeReported[serialNumber] == deviceType) {
                return
            }
            unsupportedModeReported[serialNumber] = deviceType
        }

        logger.warn(
            logPrefix +
                    "$context: SN=$serialNumber asked for DeviceType=$deviceType pushver=$pushVer, " +
                    "but this driver only implements the access-control push protocol " +
                    "(DeviceType=$DEVICE_TYPE_ACC); refusing the session"
        )

        // The serial is already marked as reported at this point, even when there is no door to
        // raise the Evt at.
        if (door == null) {
            return
        }

        // A failed Evt save is only logged, so reporting never throws into the request handling.
        try {
            dbFacade.saveEvt(
                logPrefix, session,
                EvtBuilder(EvtCode.EXTERNAL).evtDevRef(EvtDevRef(door))
                    .data(
                        "Omni device requested unsupported protocol mode " +
                                "DeviceType=$deviceType${if (pushVer == null) "" else " pushver=$pushVer"}; " +
                                "this driver requires DeviceType=$DEVICE_TYPE_ACC. " +
                                "The device will not sync until it completes the access-control handshake."
                    )
            )
        } catch (e: Exception) {
            logger.warn("${logPrefix}reportUnsupportedProtocolMode: could not save the Evt: $e", e)
        }
    }

    /**
     * Codes not listed here are shown as the bare number.
     */
    private fun zkOmniReturnCodeText(returnValue: Int) = when (returnValue) {
        -1004 -> "return=$returnValue (record rejected: malformed, or references a row the device does not have)"
        -629 -> "return=$returnValue (incorrect table name)"
        -30 -> "return=$returnValue (biometric data rejected)"
        else -> "return=$returnValue"
    }

    /**
     Raises an Evt at the door when a record has been rejected
     [MAX_REJECTED_ATTEMPTS] times and will not be re-sent until it changes or
     the door is resynced.
     */
    private fun raiseRejectionParkedEvt(
        session: Session,
        door: Door?,
        doorState: DoorState,
        logPrefix: String,
        spec: SyncUpdateSpec,
        returnValue: Int
    ) {
        // As above, a failed Evt save is logged and not rethrown.
        try {
            dbFacade.saveEvt(
                logPrefix, session,
                EvtBuilder(EvtCode.EXTERNAL).evtDevRef(EvtDevRef(door))
                    .data(
                        "Omni device rejected ${spec.objType} ${spec.objUnid} with " +
                                "${zkOmniReturnCodeText(returnValue)} after $MAX_REJECTED_ATTEMPTS " +
                                "attempts; it will not be re-sent until it changes or the door is resynced"
                    )
            )
        } catch (e: Exception) {
            logger.warn(
                "${logPrefix}raiseRejectionParkedEvt: could not save the Evt: $e", e
            )
        }
    }

    /**
     Resolves the device timezone slot for a schedule that has not been pushed to
     this door yet, and claims it so the credential is denied rather than granted
     24/7 until the schedule syncs and the slot is corrected in place.
     */
    private fun resolveSlotForUnpushedSched(
        doorState: DoorState,
        sched: Sched,
        session: Session
    ): Int {
        val slots = doorState.timezoneSlotMap

        // Reuse a slot already recorded on the schedule's SyncState row.
        val existing = doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(
            session, SyncObjType.SCHED, sched.getUnid()
        )

        // A slot already recorded on the schedule's SyncState is registered in the map under that
        // same slot, so the in-memory map matches what was persisted.
        val parsed = slots.parseRemoteTag(existing?.remoteTag)
        if (parsed != null) {
            slots.assignSlot(parsed, sched.getUnid())
            return parsed
        }

        // When no slot is free, only this object is skipped, via SkipDomainObjectException; a null
        // message falls back to a fixed text.
        val slot = try {
            slots.assignNextSlot(sched.getUnid())
        } catch (e: MaxTimezoneSlotException) {
            logger.warn("${doorState.logPrefix}resolveSlotForUnpushedSched: ${e.message}")
            throw SkipDomainObjectException(e.message ?: "Max timezone slots exceeded")
        }

        logger.info(
            "${doorState.logPrefix}resolveSlotForUnpushedSched: sched ${sched.getUnid()} " +
                    "has no device timezone record yet; claiming slot $slot for it so the " +
                    "credential is denied rather than granted 24/7, and is corrected in " +
                    "place once the schedule syncs"
        )

        // Persist the assignment on the schedule's SyncState so later loads map
        // it to the same slot.
        doorState.syncStateTracker.execute(
            session,
            SyncUpdateSpec.buildUpdate(
                SyncObjType.SCHED,
                sched.getUnid(),
                null,
                SCHED_PLACEHOLDER_OBJ_VERSION,
                doorState.timezoneSlotMap.createRemoteTag(slot),
                null
            )
        )

        return slot
    }

    private val secureRandom: SecureRandom = SecureRandom()

    /**
     * Keyed by door externalId. Entries are never removed here, so a door keeps one session id for
     * the life of this driver instance.
     */
    private val sessionIds: ConcurrentHashMap<String?, String> = ConcurrentHashMap<String?, String>()

    private fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session,
                                 seenMulCardCredHolderUnids: MutableSet<Int>, seenMulCardMainCardHolderUnids: MutableSet<Int>) {
        val domain2ZkOmni: Domain2ZkOmni = doorState.domain2ZkOmni
        taskElement.apiUpdate = when (taskElement.syncObjType) {
            SyncObjType.HOL_TYPE -> {
                val holType: HolType = taskElement.obj as HolType
                // Claim a slot for this HolType
                val existingSlot: Int? = doorState.holTypeSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)
                val holTypeSlot: Int
                // A remote tag that parses to a slot means the slot was claimed before. It is
                // re-registered in the map so it stays reserved with the same number, and only a
                // newly claimed slot writes a new remote tag.
                if (existingSlot != null) {
                    doorState.holTypeSlotMap.assignSlot(existingSlot, holType.unid)
                    holTypeSlot = existingSlot
                } else {
                    try {
                        holTypeSlot = doorState.holTypeSlotMap.assignNextSlot(holType.unid)
                        taskElement.syncUpdateSpec?.remoteTag = doorState.holTypeSlotMap.createRemoteTag(holTypeSlot)
                    } catch (e: MaxHolTypeSlotException) {
                        logger.warn(doorState.logPrefix + "domain2ApiUpdate: HOL_TYPE: " + e.message)
                        throw SkipDomainObjectException(e.message ?: "Max holiday type slots exceeded")
                    }
                }
                logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL_TYPE assigned slot " + holTypeSlot + " for unid=" + holType.unid)
                // No API command needed for HolType - slot assignment is internal state
                null
            }
            SyncObjType.HOL -> {
                val hol: Hol = taskElement.obj as Hol
                val holidays: List<Holiday>
                try {
                    holidays = domain2ZkOmni.toHolidays(hol, doorState.holTypeSlotMap)
                    // Store computed holiday dates as remote tag
                    val remoteTag: String? = createHolidayRemoteTag(holidays)
                    taskElement.syncUpdateSpec?.remoteTag = remoteTag
                    logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL generated " + holidays.size + " holiday records for unid=" + hol.unid)
                    holidays
                } catch (e: SkipDomainObjectException) {
                    logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL skipped for unid=" + hol.unid + ": " + e.message)
                    null
                }
            }
            SyncObjType.SCHED -> {
                val sched: Sched = taskElement.obj as Sched
                // Claim a timezone slot for this Sched
                val existingSlot: Int? = doorState.timezoneSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)
                val timezoneSlot: Int
                if (existingSlot != null) {
                    doorState.timezoneSlotMap.assignSlot(existingSlot, sched.unid)
                    timezoneSlot = existingSlot
                } else {
                    try {
                        timezoneSlot = doorState.timezoneSlotMap.assignNextSlot(sched.unid)
                        taskElement.syncUpdateSpec?.remoteTag = doorState.timezoneSlotMap.createRemoteTag(timezoneSlot)
                    } catch (e: MaxTimezoneSlotException) {
                        logger.warn(doorState.logPrefix + "domain2ApiUpdate: SCHED: " + e.message)
                        throw SkipDomainObjectException(e.message ?: "Max timezone slots exceeded")
                    }
                }
                domain2ZkOmni.toTimeZone(sched, timezoneSlot, doorState.holTypeSlotMap)
            }
            SyncObjType.CRED -> {
                val cred: Cred = taskElement.obj as Cred
                // Determine timezone from credential's sched
                val timezoneId: Int
                val sched: Sched? = domain2ZkOmni.getScheduleForCred(cred)
                if (sched != null) {
                    // If the sched has no slot yet, resolve one now
                    timezoneId = doorState.timezoneSlotMap.getSlot(sched.unid)
                        ?: resolveSlotForUnpushedSched(doorState, sched, session)
                } else {
                    // Creds without a sched always use timezone 1.
                    timezoneId = 1 // Default timezone
                }

                // When ENABLED, push the cred as a multi-card user.
                // When DISABLED, fall back to the legacy userTuple path.
                val credHolder: CredHolder? = cred.getCredHolder()
                if (MULTI_CARD_USER_MODE_ENABLED) {
                    if (credHolder == null) {
                        // Multi-card users require a credHolder; without one the Pin
                        // space would collide with credHolder.unid values.
                        throw SkipDomainObjectException("multi-card-user mode does not push creds without a credHolder; "
                                + "Pin space would collide with credHolder.unid")
                    }
                    val cardPin: CardPin? = cred.getCardPin()
                    val credNum: BigInteger? = (if (cardPin != null) cardPin.getCredNum() else null)
                    val isFirstForHolder: Boolean = !seenMulCardCredHolderUnids.contains(credHolder.unid)
                    // Only a cred with a card number can be the main card, and only the first such
                    // cred seen for a holder becomes it, because the sets keep state across calls.
                    // The order in which creds arrive therefore decides which card is main.
                    val isMainCard: Boolean = (credNum != null
                            && !seenMulCardMainCardHolderUnids.contains(credHolder.unid))

                    val apiUpdate: MulCardCredApiUpdate = domain2ZkOmni.toMulCardCredApiUpdate(
                        cred, credHolder, isFirstForHolder, isMainCard, timezoneId,
                        DATE_FORMAT_OPTION, doorState.credHolderTypeGroupMap)

                    // The holder is marked as seen only after the update is built, so
                    // isFirstForHolder and isMainCard above still reflect the state before this
                    // cred.
                    seenMulCardCredHolderUnids.add(credHolder.unid)
                    if (isMainCard) {
                        seenMulCardMainCardHolderUnids.add(credHolder.unid)
                    }

                    // Remote tag carries the credHolder unid and the card number in hex
                    taskElement.syncUpdateSpec?.remoteTag = buildMulCardCredRemoteTag(
                        credHolder.unid, if (credNum != null) credNum.toString(16) else null)

                    recordPushedPin(doorState, session, credHolder.unid)

                    // When the credHolder has no main card, apiUpdate.userTuple and
                    // apiUpdate.mulCardUser are both null: nothing is sent, and the
                    // sync update is written directly instead.
                    if (apiUpdate.userTuple == null && apiUpdate.mulCardUser == null) {
                        // Nothing goes through the API for this cred, so its sync state is written
                        // here in the given session, and a transaction must be open before the
                        // tracker runs.
                        DbFacade.beginTransactionIfNotActive(session)
                        taskElement.syncUpdateSpec?.let { doorState.syncStateTracker.execute(session, it) }
                        null
                    } else {
                        apiUpdate
                    }
                } else {
                    val userTuple: UserTuple? = domain2ZkOmni.toUserTuple(
                        cred, timezoneId, DATE_FORMAT_OPTION, doorState.credHolderTypeGroupMap)

                    // The legacy path records the cred's own unid as the pushed Pin, while
                    // multi-card mode records the credHolder unid, so the two modes fill different
                    // Pin spaces.
                    recordPushedPin(doorState, session, cred.unid)

                    userTuple
                }
            }
            SyncObjType.BIO_SAMPLE_DATA -> {
                val bioSampleData: BioSampleData = taskElement.obj as BioSampleData
                // Dispatch by biometric format
                val sample: BioSample? = bioSampleData.getSample()
                val format: BioFormat? = (if (sample != null) sample.getFormat() else null)
                when (format) {
                    BioSample.FORMAT_ACCUFACE_IMAGE, BioSample.FORMAT_ACCUFACE_TEMPLATE -> domain2ZkOmni.toBioData(bioSampleData, doorState.multiBioPhotoSupport, doorState.multiBioDataSupport, doorState.multiBioVersion)
                    BioSample.FORMAT_V10_TEMPLATE -> domain2ZkOmni.toTemplateV10(bioSampleData)
                    else -> domain2ZkOmni.toBioPhoto(bioSampleData, doorState.multiBioPhotoSupport, doorState.multiBioDataSupport)
                }
            }
            SyncObjType.DATA_FORMAT -> {
                // The safe cast sends any DataFormat that is not a BinaryFormat to the final
                // branch, which sends nothing.
                val binaryFormat: BinaryFormat? = taskElement.obj as? BinaryFormat
                if (binaryFormat != null && DbFacade.allDataLayoutsDisabled(binaryFormat)) {
                    // With all layouts disabled, a format that already holds a slot is skipped and
                    // its sync state left as is. One without a slot has its sync state written
                    // directly and nothing sent.
                    if (doorState.dataFormatSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag) != null) {
                        throw SkipDomainObjectException("all data layouts disabled")
                    }
                    // No existing slot: nothing is sent, the sync state is updated directly
                    doorState.syncStateTracker.execute(session, SyncUpdateSpec.buildUpdate(binaryFormat, null, null))
                    null
                } else if (binaryFormat != null) {
                    // Claim a slot for this DataFormat
                    val existingSlot: Int? = doorState.dataFormatSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)
                    val dfSlot: Int
                    if (existingSlot != null) {
                        doorState.dataFormatSlotMap.assignSlot(existingSlot, binaryFormat.unid)
                        dfSlot = existingSlot
                    } else {
                        try {
                            dfSlot = doorState.dataFormatSlotMap.assignNextSlot(binaryFormat.unid)
                            taskElement.syncUpdateSpec?.remoteTag = doorState.dataFormatSlotMap.createRemoteTag(dfSlot)
                        } catch (e: MaxDataFormatSlotException) {
                            logger.warn(doorState.logPrefix + "domain2ApiUpdate: DATA_FORMAT: " + e.message)
                            throw SkipDomainObjectException(e.message ?: "Max data format slots exceeded")
                        }
                    }
                    domain2ZkOmni.toWGFormat(binaryFormat, dfSlot)
                } else {
                    logger.debug(doorState.logPrefix + "domain2ApiUpdate: DATA_FORMAT: not a BinaryFormat, skipping")
                    null
                }
            }
            else -> null
        }

        // A null apiUpdate means nothing is sent for this element. Several branches above also
        // update the sync state directly in that case.
        if (taskElement.apiUpdate == null) {
            logger.info(doorState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": no apiUpdate")
        } else {
            logger.info(doorState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": " + taskElement.apiUpdate)
        }
    }

    private fun getServerName(): String {
        val evtNodeRef: EvtNodeRef? = daemonGlobals.evtNodeRef
        // Falls back to the product name when there is no event node ref.
        return evtNodeRef?.name ?: SoftwareVersion.PRODUCT
    }

    private fun generateRegistryCode(door: Door): String {
        if (door.externalId == null) {
            throw IllegalArgumentException("Door externalId is null")
        }

        // The same externalId always gives the same code. A negative hash keeps its sign in the
        // hex form, for example -255 becomes "-ff".
        return door.externalId.hashCode().toString(16)
    }

    private fun generateSessionId(doorState: DoorState): String {
        return sessionIds.computeIfAbsent(doorState.doorRef.externalId) {
            val bytes = ByteArray(16)
            secureRandom.nextBytes(bytes)
            // 16 random bytes become 32 lowercase hex characters, two per byte, for example byte
            // 0x0a becomes "0a".
            bytes.joinToString("") { b -> "%02x".format(b) }
        }
    }

    inner class DbChangesRunnable(private val changes: List<DbChange>) : Runnable {
        override fun run() {
            // Any exception from one batch of changes is logged here instead of propagating to the
            // executor.
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {
            onDbChanges_CorrectThread(changes)
        }
    }

    override fun onDbChanges(changes: List<DbChange>) {
        // While executor is null, the changes are dropped.
        executor?.submit(null, DbChangesRunnable(changes))
    }

    internal fun submitDevStateSweep() {
        // The LinkedHashSet drops duplicate door and account pairs and keeps the query order for
        // submission.
        val devRefs: MutableSet<Pair<EvtDevRef, EvtAccountRef?>> = LinkedHashSet<Pair<EvtDevRef, EvtAccountRef?>>()
        val session: Session = dbFacade.openSession()
        try {
            val criteria: Criteria = session.createCriteria(Door::class.java)
            criteria.add(Restrictions.`in`(ObjPropertyAuto.Door.devMod.propertyName, listOf(DevMod.DOOR_ZK_OMNI, DevMod.DOOR_ZK_OMNI_AC20, DevMod.DOOR_ZK_OMNI_AC30)))
            for (dev in criteria.list() as List<Door>) {
                devRefs.add(Pair(EvtDevRef(dev), (if (dev.getAccount() == null) null else EvtAccountRef(dev.getAccount()))))
            }
        } finally {
            dbFacade.closeSession(session)
        }
        for (accountDev in devRefs) {
            val logPrefix = DriverBase.logPrefix(accountDev.first, accountDev.second)
            executor!!.submit(
                accountDev.first.unid,
                logPrefix,
                DevStateRunnable_SingleDoor(accountDev.first, logPrefix))
        }
    }

    private fun requeryWhereInheritedTimeZoneChanged(
            session: Session,
            inheritedTimeZoneChanges: InheritedTimeZoneChanges,
            requeryOptionsDoorStates: MutableSet<DoorState>
    ) {
        // The criteria limit candidate doors to enabled doors of this driver's platform.
        for (door in inheritedTimeZoneChanges.findReached<Door>(session) {
            session.createCriteria(Door::class.java)
                    .add(Restrictions.eq(ObjPropertyAuto.Door.devPlatform.propertyName, PLATFORM))
                    .add(Restrictions.eq(ObjPropertyAuto.Door.enabled.propertyName, true))
        }) {
            if (!servicedByThisDriver(door))
                continue
            // Only doors that already have a DoorState are requeried; others get their time zone
            // when started.
            val doorState = doorStatesBackingStore[door.unid] ?: continue
            val timeZoneId = DoorState.deviceTimeZone(door).id
            // Nothing is requeried unless the resolved device time zone id differs from the one
            // the DoorState holds.
            if (NullSafe.equals(timeZoneId, doorState.deviceTimeZoneId))
                continue
            logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: inherited time zone " +
                    "changed (${doorState.deviceTimeZoneId} -> $timeZoneId), re-querying device options")
            requeryOptionsDoorStates.add(doorState)
        }
    }

    /**
     * Stops the [DoorState]s for the given [doorRefs], and returns those that could not be stopped
     * because their door is currently claimed by another holder.
     */
    private fun removeDoorStates(session: Session, doorRefs: Collection<EvtDevRef>): List<EvtDevRef> {
        val operation = "removeDoorState"
        val busy = ArrayList<EvtDevRef>()
        for (doorRef in doorRefs) {
            // A zero wait means a door claimed by another holder is never waited on here; it is
            // returned as busy so the caller can retry later.
            if (!doorClaims.claim(doorRef, operation, 0L)) {
                val holder = doorClaims.describeHolder(doorRef.unid) ?: "another instance"
                logger.info("$operation: door busy, held by $holder; will try again: $doorRef")
                busy.add(doorRef); continue
            }
            try {
                // A continue inside the try still runs the finally block, so the claim is always
                // released.
                val doorState = doorStatesBackingStore[doorRef.unid] ?: continue
                val door = session.get(Door::class.java, doorRef.unid)
                // The door may have been re-enabled with the same externalId by the time the claim
                // is held. In that case its DoorState is kept rather than removed.
                if (door != null && door.enabled && NullSafe.equals(door.externalId,
                                doorState.doorRef.externalId))
                    continue
                doorStatesBackingStore.remove(doorRef.unid)
                // The door is no longer connected: clear its comm and encryption state.
                if (door != null) {
                    // The comm state clear needs an active transaction, so one is opened here if
                    // none is running.
                    DbFacade.beginTransactionIfNotActive(session)
                    dbFacade.changeDevAspectState(doorState.logPrefix, session, door,
                            CommStateDelta(null), CommEncryptionStateDelta(null))
                    DbFacade.flushAndCommitIfTransactionActive(session)
                }
            } finally {
                doorClaims.release(doorRef, operation)
            }
        }
        return busy
    }

    /**
     * Retries removal of `doorRefs` after a short delay, on this [executor], since they were busy
     * when first attempted. Any unid of `restartDoorUnids` that is *not* among the busy doors -
     * meaning it's now free to be re-added - is re-[addDoorStates]'d right after the retry too.
     */
    private fun scheduleRemoveDoorStates(doorRefs: List<EvtDevRef>, restartDoorUnids: Set<Int>, attempt: Int) {
        // Once stopping is set, no further retries are scheduled.
        if (stopping)
            return

        // Attempts start at 1, so this gives up after 120 one-second retries and logs attempt - 1
        // as the count tried.
        if (attempt > TASK_CLAIM_ATTEMPTS) {
            logger.warn("removeDoorState: ${doorRefs.size} door(s) still busy after ${attempt - 1} " +
                    "attempts; their DoorState stays until the next change to the door: $doorRefs")
            return // stays busy; next changes to the door try again
        }
        // If executor is null, no retry is scheduled and the busy doors stay until the next change
        // to them.
        executor?.schedule(null, {
            try {
                val session = dbFacade.openSession()
                // The session is closed before addDoorStates runs, so no transaction is held open
                // while doors are added.
                val busy = try {
                    removeDoorStates(session, doorRefs)
                } finally {
                    dbFacade.closeSession(session)
                }
                val busyUnids = busy.map { it.unid }.toSet()
                // Doors are re-added only once their removal has gone through. For example, with
                // restart {1, 2} and busy {2, 3}, door 1 is re-added now and door 2 is carried
                // into the next attempt.
                val restartNow = restartDoorUnids - busyUnids
                if (restartNow.isNotEmpty())
                    addDoorStates(onlyDoorUnids = restartNow)
                if (busy.isNotEmpty())
                    scheduleRemoveDoorStates(busy, restartDoorUnids.intersect(busyUnids), attempt + 1)
            }
            catch (e: Exception) {
                // An exception here ends the retry chain, because the next attempt is only
                // scheduled after a successful pass.
                logger.error(e, e)
            }
        }, TASK_CLAIM_RETRY_SECONDS.toLong(), TimeUnit.SECONDS)
    }

    /**
     * The order matters: record all changes, requery for time zones, remove, commit and close the
     * session, then schedule busy retries, add doors, and finally submit requeries.
     */
    private fun onDbChanges_CorrectThread(changes: List<DbChange>) {
        val session = dbFacade.openSession()
        val stopDoorStates = HashSet<DoorState>()
        val startDoors = HashSet<Door>()
        val requeryOptionsDoorStates = HashSet<DoorState>()
        val inheritedTimeZoneChanges = InheritedTimeZoneChanges()
        // Doors that couldn't be stopped because they are claimed by another holder.
        var busyStopDoorRefs: List<EvtDevRef> = emptyList()
        try {
            for (change in changes) {
                // Note changes that may alter the time zone inherited by doors.
                inheritedTimeZoneChanges.record(change)

                // Only controller inserts are handled; controller updates and deletes fall through
                // unchanged.
                if (change.op == DbChangeOp.INSERT && change.clazz == Controller::class.java) {
                    if (logger.isDebugEnabled)
                        logger.debug("onDbChanges_CorrectThread: examining ${change.op} change for " +
                                "class: ${change.clazz}")

                    val controller = session.get(Controller::class.java, change.unid)
                    if (controller != null) {
                        logger.info("onDbChanges_CorrectThread: examining ${change.op} change for " +
                                ControllerRef(controller))

                        if (servicedByThisDriver(controller)) {
                            dbFacade.changeDevAspectState(
                                    "",
                                    session,
                                    controller,
                                    CommStateDelta(CommState.ONLINE),
                                    CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                                    DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION)
                            )
                        }
                    }
                } else if (change.clazz == Door::class.java) {
                    if (logger.isDebugEnabled)
                        logger.debug("onDbChanges_CorrectThread: examining change " +
                                "for class: ${change.clazz}")
                    val door = session.get(Door::class.java, change.unid)
                    val doorState = doorStatesBackingStore[change.unid]
                    if (door == null) {
                        // deleted
                        if (doorState == null) {
                            if (logger.isDebugEnabled)
                                logger.debug("onDbChanges_CorrectThread: door deleted, no DoorState, " +
                                        "ignoring: $change")
                        } else {
                            if (logger.isDebugEnabled)
                                logger.debug("onDbChanges_CorrectThread: has DoorState, door deleted: $change")
                            stopDoorStates += doorState
                        }
                    } else {
                        if (logger.isDebugEnabled)
                            logger.debug("onDbChanges_CorrectThread: ${DoorRef(door)}")
                        if (doorState == null) {
                            if (servicedByThisDriver(door)) {
                                if (logger.isDebugEnabled)
                                    logger.debug("onDbChanges_CorrectThread: door inserted/updated, serviced " +
                                            "by this driver: ${DoorRef(door)}")
                                if (door.enabled) {
                                    if (logger.isDebugEnabled)
                                        logger.debug("onDbChanges_CorrectThread: door inserted: $change")
                                    startDoors += door
                                } else {
                                    if (logger.isDebugEnabled)
                                        logger.debug("onDbChanges_CorrectThread: door inserted/updated, not enabled, " +
                                                "no DoorState, ignoring: $change")
                                }
                            } else {
                                if (logger.isDebugEnabled)
                                    logger.debug("onDbChanges_CorrectThread: door inserted/updated, not serviced " +
                                            "by this driver, no DoorState, ignoring: $change")
                            }
                        } else {
                            if (!servicedByThisDriver(door)) {
                                logger.warn("${doorState.logPrefix}onDbChanges_CorrectThread: door updated, " +
                                        "not serviced by this driver, but has DoorState: $change")
                            }

                            if (logger.isDebugEnabled)
                                logger.debug("onDbChanges_CorrectThread: door updated, serviced " +
                                        "by this driver: ${DoorRef(door)}")
                            if (door.enabled) {
                                // An unchanged externalId means the same device, so options are
                                // requeried in place instead of restarting.
                                if (NullSafe.equals(door.externalId, doorState.doorRef.externalId)) {
                                    logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: door updated, " +
                                            "re-querying device options: $change")
                                    requeryOptionsDoorStates += doorState
                                } else {
                                    logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: " +
                                            "disconnecting/reconnecting door updated (externalId changed): $change")
                                    // Putting the door in both stop and start sets makes it
                                    // reconnect; removal runs before the add below.
                                    stopDoorStates += doorState
                                    logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: " +
                                            "adding to startDoors: ${DoorRef(door)}")
                                    startDoors += door
                                }
                            } else {
                                if (logger.isDebugEnabled)
                                    logger.debug("${doorState.logPrefix}onDbChanges_CorrectThread: door disabled: $change")
                                stopDoorStates += doorState
                            }
                        }
                    }
                }
            }

            // This runs after the loop so every change has been recorded first. It adds to the
            // same set, so a door already queued for requery is not queued twice.
            requeryWhereInheritedTimeZoneChanged(session, inheritedTimeZoneChanges, requeryOptionsDoorStates)

            if (stopDoorStates.isNotEmpty()) {
                logger.info("onDbChanges_CorrectThread: stopping ${stopDoorStates.size} DoorState")
                busyStopDoorRefs = removeDoorStates(session, stopDoorStates.map { it.doorRef })
            }

            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            dbFacade.closeSession(session)
        }

        // Busy doors are retried later; doors that were to be restarted wait for their removal.
        if (busyStopDoorRefs.isNotEmpty()) {
            val busyUnids = busyStopDoorRefs.map { it.unid }.toSet()
            // A door that was both stopped and started but whose removal was busy is held back
            // from startDoors. Adding it now would run alongside the old DoorState, so the retry
            // re-adds it after removal instead.
            val restartDoorUnids = startDoors.filter { busyUnids.contains(it.unid) }.map { it.unid }.toSet()
            startDoors.removeIf { it.unid in restartDoorUnids }
            scheduleRemoveDoorStates(busyStopDoorRefs, restartDoorUnids, 1)
        }

        if (logger.isDebugEnabled)
            logger.debug("startDoors: ${startDoors.size}")
        if (startDoors.isNotEmpty())
            // startDoors only decides whether addDoorStates is called; it is not passed on.
            addDoorStates()

        // Outside of the DB write transaction
        for (doorState in requeryOptionsDoorStates) {
            // This throws if executor is null. Tasks are keyed by door unid.
            executor!!.submit(doorState.doorUnid, doorState.logPrefix,
                    DoorRequeryOptionsTask(doorState.doorRef, doorState.logPrefix))
        }
    }

    private fun reportOnline(doorState: DoorState, session: Session) {
        // lastPing is set before updateDoorDevState so the update sees the new value.
        doorState.lastPing = System.currentTimeMillis()
        updateDoorDevState(doorState, session)
    }

    // ===== resync machinery

    inner class ControllerResync_singleDevRunnable(private val controllerUnid: Int) : Runnable {
        // Tasks still queued when shutdown starts return without touching the database.
        override fun run() {
            // check if it is time to stop this driver (shutdown in progress)
            if (stopping)
                return

            controllerResync_singleDev_correctThread(controllerUnid)
        }
    }

    // ===== helpers

    fun updateDoorDevState(doorState: DoorState, session: Session) {
        val lastPing = doorState.lastPing
        // Comm counts as recent only when a ping exists and is under 15 minutes old; a ping 14
        // minutes ago gives ONLINE, one 16 minutes ago or none gives OFFLINE.
        val lastCommRecently = (null != lastPing
            && System.currentTimeMillis() - lastPing < REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS)

        // if we were able to comm with door recently, it must be ONLINE
        val commState: CommState? = if (lastCommRecently) {
            CommState.ONLINE
        } else {
            CommState.OFFLINE
        }

        // Always null, so the delta writes no offline reason even when OFFLINE.
        val commOfflineReason: CommOfflineReason? = null

        // Encryption state is reported only while comm is recent; otherwise the delta carries
        // null.
        val commEncryptionState: CommEncryptionState? = if (lastCommRecently) {
            if (doorState.doorDisableEncryption) {
                CommEncryptionState.UNENCRYPTED
            } else {
                CommEncryptionState.ENCRYPTED
            }
        } else {
            null
        }

        // The repeated null check lets the compiler treat lastPing as non-null; LAST_COMM is
        // written as null when comm is not recent.
        val lastCommStr = if (lastCommRecently && null != lastPing) {
            DateTime(lastPing).toString(ObjectModel.ISO_DATE_FORMAT)
        } else {
            null
        }

        // Serial number, comm state with its door event, offline reason, encryption and last comm
        // all go in one call.
        dbFacade.changeDevAspectState(doorState.logPrefix, session, doorState.doorUnid,
            DataDelta(DevAspect.SERIAL_NUMBER, doorState.doorRef.externalId),
            CommStateDelta(commState,
                EvtBuilder(DbFacade.commStateToDoorEvtCode(commState)).evtDevRef(doorState.doorRef)
                    .evtAccountRef(doorState.accountRef)
                    .evtPartitionRef(doorState.partitionRef)),
            CommOfflineReasonDelta(commOfflineReason),
            CommEncryptionStateDelta(commEncryptionState),
            DataDelta(DevAspect.LAST_COMM, lastCommStr),

            )
    }

    /**
     * Returns true when the object must not be sent to this door. Account and partition filters
     * apply only when the door's ref has a unid, and an object whose partition, or whose account
     * unid, is null passes that filter.
     */
    private fun skipDueToFilter(doorState: DoorState, o: Any): Boolean {

        doorState.accountRef?.let { accountRef ->

            // if we're filtering objects by Account
            if (accountRef.unid != null) {
                // if we're dealing with AccountLinked
                if (o is AccountLinked) {
                    val account = o.account
                    // An object with no account is skipped unless nullAccountMeansAllAccounts says
                    // a null account covers every account.
                    if (account == null) {

                        if (!DriverBase.nullAccountMeansAllAccounts(o)) {
                            if (logger.isDebugEnabled) {
                                logger.debug(doorState.logPrefix + "skipDueToFilter=true for null Account and !nullAccountMeansAllAccounts")
                            }
                            return true
                        }

                    } else if (account.unid != null) {
                        if (account.unid != doorState.accountRef?.unid) {
                            if (logger.isDebugEnabled) {
                                logger.debug(doorState.logPrefix + "skipDueToFilter=true for Account not matching " + doorState.accountRef)
                            }
                            return true
                        }
                    }
                }
            }
        }

        doorState.partitionRef?.let { partitionRef ->

            // if we're filtering objects by Partition
            if (partitionRef.unid != null) {
                // if we're dealing with Partitioned
                if (o is Partitioned) {
                    val partition = o.partition
                    if (partition != null && partition.unid != null) {
                        if (partition.unid != doorState.partitionRef?.unid) {
                            if (logger.isDebugEnabled) {
                                logger.debug(doorState.logPrefix + "skipDueToFilter=true for Partition not matching " + doorState.partitionRef)
                            }
                            return true
                        }
                    }
                }
            }
        }

        // ignore non-door and non-controlled area objects
        if (o is Dev) {

            // get the type
            val devType = o.devType

            // if it's a non-Door
            if (devType != DevType.DOOR && devType != DevType.CONTROLLED_AREA) {
                if (logger.isDebugEnabled) {
                    logger.debug(doorState.logPrefix + "skipDueToFilter=true for devType=" + devType)
                }
                return true
            }

            // if it's not a controlled area
            if (devType != DevType.CONTROLLED_AREA) {

                // Throws IllegalStateException rather than letting a door with no unid match
                // nothing below.
                check(doorState.doorRef.unid != null) { "DoorState has null doorUnid" }
                val doorUnid: Int = doorState.doorRef.unid

                // check whether the device is the door itself or hangs off it
                var doorOrDescendant = false
                // Walks up the physicalParent chain until it runs out, so a device passes if it is
                // this door or sits anywhere beneath it.
                var dev: Dev? = o
                while (dev != null) {
                    if (NullSafe.equals(doorUnid, dev.unid)) {
                        doorOrDescendant = true
                        break
                    }
                    dev = dev.physicalParent
                }
                if (!doorOrDescendant) {
                    if (logger.isDebugEnabled) {
                        logger.debug(doorState.logPrefix + "skipDueToFilter=true for " + DevRef(o) + ": !doorOrDescendant")
                    }
                    return true
                }
            }
        }

        // all OK
        return false
    }

    /**
     * Children are set only for a CRED whose linked types include CRED_HOLDER and whose credHolder
     * is non-null; otherwise children are left untouched.
     */
    private fun buildSyncUpdateSpecUpdate(linkedSyncObjTypes: Set<SyncObjType>?, o: IntUnique): SyncUpdateSpec {

        // remote tag only for BioSampleData
        val omniRemoteTag: String? = if (o is BioSampleData) {
            buildBioSampleDataRemoteTag(o)
        } else {
            null
        }

        // build
        val syncUpdateSpec = SyncUpdateSpec.buildUpdate(o, omniRemoteTag, null)

        // add CredHolder if possible
        if (syncUpdateSpec.objType == SyncObjType.CRED
            && linkedSyncObjTypes != null
            && linkedSyncObjTypes.contains(SyncObjType.CRED_HOLDER)) {
            // This cast relies on the CRED objType check above.
            val objCred: Cred = o as Cred
            if (objCred.credHolder != null) {
                syncUpdateSpec.children = ArrayList()
                syncUpdateSpec.children.add(
                    SyncUpdateSpec.buildUpdate(objCred.credHolder, null, null))
            }
        }

        return syncUpdateSpec
    }

    /**
     * Returns null, so no tag is set, when the sample, its cred, the device-side pin or, for
     * fingerprints, the aspect or finger id is missing, or the technology has no mapping. Format
     * is checked before technology, so an ISO format wins whatever the technology; with pin 123,
     * ISO_FIR gives "BIODATA:123:9".
     */
    private fun buildBioSampleDataRemoteTag(bioSampleData: BioSampleData): String? {
        val bioSample = bioSampleData.sample ?: return null

        val cred: Cred = bioSample.cred ?: return null
        val pin = deviceSidePinForCred(cred) ?: return null

        return when (bioSample.format) {
            BioFormat.ISO_FIR -> "BIODATA:$pin:9"
            BioFormat.ISO_FACE -> "BIODATA:$pin:10"
            else -> when (bioSample.technology) {

                BioTechnology.INNO_LITE_SR_CAMERA -> "BIO:$pin:9"

                BioTechnology.INNO_LITE_SR_ISO -> "BIO:$pin:10"

                BioTechnology.FINGERPRINT -> {
                    val aspect = bioSample.aspect ?: return null
                    val fingerId = BioAspectMapping.aspectToFingerId(aspect, bioSample.duress ?: false)
                        ?: return null
                    "FP:$pin:$fingerId"
                }
                BioTechnology.RETINA -> "BIO:$pin:2"
                BioTechnology.IRIS -> "BIO:$pin:3"
                BioTechnology.FACE_RGB -> "BIO:$pin:4"
                BioTechnology.FACE_3D -> "BIO:$pin:5"
                BioTechnology.THREE_D_HAND -> "BIO:$pin:7"
                BioTechnology.VEIN -> "BIO:$pin:6"
                BioTechnology.VOICE -> "BIO:$pin:8"

                else -> null
            }
        }
    }

    /**
     * Must stay in step with parseHolidayRemoteTag. Holidays (5, type 1) and (7, type 2) give
     * "5:1,7:2"; an empty list gives "".
     */
    private fun createHolidayRemoteTag(holidays: List<Holiday>): String {
        return holidays.joinToString(separator = ",", transform = { "${it.date}:${it.holidayType}" })
    }

    /**
     * Entries without exactly one colon or with a non-integer part are dropped, so "" or a
     * malformed tag yields an empty list instead of an error.
     */
    private fun parseHolidayRemoteTag(remoteTag: String): List<Pair<Int, Int>> {
        return remoteTag.split(",").mapNotNull({
            val datePair = it.split(":")
            if (datePair.size == 2) {
                val date = datePair[0].toIntOrNull()
                val holidayType = datePair[1].toIntOrNull()
                if (date != null && holidayType != null) {
                    Pair(date, holidayType)
                } else {
                    null
                }
            } else {
                null
            }
        })
    }

    /**
     * Only CRED has a linked type, CRED_HOLDER; any other type gets an empty set.
     */
    private fun buildLinkedSyncObjSubTypes(syncObjType: SyncObjType): Set<SyncObjType> {
        val linkedSyncObjTypes = HashSet<SyncObjType>()

        // CredHolder
        if (syncObjType == SyncObjType.CRED) {
            linkedSyncObjTypes.add(SyncObjType.CRED_HOLDER)
        }

        return linkedSyncObjTypes
    }

    /**
     * The given types plus their linked types; the set collapses duplicates.
     */
    private fun buildSyncObjTypesWithLinked(syncObjTypes: Array<SyncObjType>): Set<SyncObjType> {
        val syncObjTypesWithLinked = HashSet<SyncObjType>()
        for (syncObjType in syncObjTypes) {
            syncObjTypesWithLinked.add(syncObjType)
            syncObjTypesWithLinked.addAll(buildLinkedSyncObjSubTypes(syncObjType))
        }

        return syncObjTypesWithLinked
    }

    // ===== drivery calls

    override fun controllerResync_singleDev(sessionHolder: SessionHolder, controller: Controller) {
        logger.info("${DriverBase.logPrefix(controller)}controllerResync_singleDev: ${ControllerRef(controller)}")
        if (!servicedByThisDriver(controller)) {
            throw IllegalArgumentException("Controller not serviced by this driver: ${ControllerRef(controller)}")
        }

        // Throws if the executor is not set. The work is queued under the controller unid instead
        // of running on the caller's thread.
        this.executor!!.submit(controller.unid, DriverBase.logPrefix(controller),
            ControllerResync_singleDevRunnable(controller.unid))
    }

    private fun controllerResync_singleDev_correctThread(controllerUnid: Int) {

        dbFacade.openSession().let { session ->
            try {
                DbFacade.beginTransactionIfNotActive(session)

                val controller = session.get(Controller::class.java, controllerUnid)
                // A controller deleted since the request is only logged; finally still closes the
                // session and nothing is committed.
                if (controller == null) {
                    logger.warn("Controller not in database: unid=${controllerUnid}")
                    return
                }

                // Checked again against the freshly loaded row, not the object the request came
                // with.
                if (!servicedByThisDriver(controller)) {
                    throw IllegalArgumentException("Controller not serviced by this driver: ${ControllerRef(controller)}")
                }

                // resync children
                for (dev in controller.physicalChildren) {

                    // load (again) from DB
                    val devReloaded: Dev = session.load(Dev::class.java, dev.unid)
                    // A child this driver does not service is skipped with a warning so the other
                    // children still resync.
                    if (!servicedByThisDriver(devReloaded)) {
                        logger.warn("${DriverBase.logPrefix(controller)}controllerResync_singleDev_correctThread: dev not serviced by this driver: ${DevRef(devReloaded)}")
                        continue
                    }

                    // this will re-schedule
                    val logPrefix: String = DriverBase.logPrefix(dev)
                    // Each door gets its own task under its own unid instead of being resynced
                    // inline here.
                    this.executor!!.submit(dev.unid, logPrefix,
                        DoorResync_singleDevRunnable(EvtDevRef(dev), logPrefix))
                }

                // inform the system
                dbFacade.saveEvt(DriverBase.logPrefix(controller), session,
                    EvtBuilder(EvtCode.CONTROLLER_RESYNC).dev(controller))

                // The CONTROLLER_RESYNC event is committed only after every child is submitted; an
                // exception skips the commit and finally closes the session.
                DbFacade.flushAndCommit(session)
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }

    override fun doorResync_singleDev(sessionHolder: SessionHolder, door: Door) {
        val logPrefix: String = DriverBase.logPrefix(door)
        logger.info("${logPrefix}doorResync_singleDev: ${DoorRef(door)}")
        if (!doorServicedByThisDriver(door))
            throw IllegalArgumentException("Door not serviced by this driver: ${DoorRef(door)}")

        // this will re-schedule
        this.executor!!.submit(door.unid, logPrefix, DoorResync_singleDevRunnable(EvtDevRef(door), logPrefix))
    }

    private fun doorResync_singleDev_correctThread(doorState: DoorState) {
        val doorUnid = doorState.doorUnid
        dbFacade.openSession().let { session ->
            try {
                DbFacade.beginTransactionIfNotActive(session)

                // fetch Door
                val door: Door = session.load(Door::class.java, doorUnid)

                // clear SyncState
                DbFacade.clearSyncState(session, door)
                // The tracker is rebuilt right after the stored sync state is cleared, so memory
                // and database both start from nothing, and it is opened in the same session.
                doorState.syncStateTracker = SyncStateTracker(SyncDestinationType.DEV,
                    doorState.doorRef.unid.toString(), doorState.accountUnid,
                    syncStateTrackerDevPlatform, doorState.logPrefix)
                doorState.syncStateTracker.open(session)

                // refresh time zone
                doorState.refreshTimeZone(door)

                // clear stuff
                doorState.clearAllRejections()
                doorState.staticState.reset()
                doorState.doorModeConfirmation.clear()

                // set the initial get-options command
                setInitialGetOptionsCommand(doorState)

                // generate an event for visibility
                dbFacade.saveEvt(doorState.logPrefix, session,
                    EvtBuilder(EvtCode.DOOR_RESYNC).dev(door))

                DbFacade.flushAndCommit(session)
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }

    /**
     * Both handlers below only log at debug and change nothing.
     */
    override fun supportPolicyAssertions(): Boolean {
        return true
    }

    override fun executePolicyVariablePolicyAssertion(policy: Policy?,
                                                      context: PolicyActionContext?, state: Boolean,
                                                      assertion: PolicyVariablePolicyAssertion?, sessionHolder: SessionHolder?, logPrefix: String?) {
        if (logger.isDebugEnabled) {
            logger.debug(logPrefix + "executePolicyVariablePolicyAssertion: not applicable to ZK Omni, ignoring")
        }
    }

    override fun executeElevatorFloorAccessPolicyAssertion(policy: Policy?,
                                                           context: PolicyActionContext?, state: Boolean,
                                                           assertion: ElevatorFloorAccessPolicyAssertion?, sessionHolder: SessionHolder?, logPrefix: String?) {
        if (logger.isDebugEnabled) {
            logger.debug(logPrefix + "executeElevatorFloorAccessPolicyAssertion: not applicable to ZK Omni, ignoring")
        }
    }

// ================================================================================================
// ================================================================================================
// ================================================================================================
// ================================================================================================
//                8888888b.   .d88888b.  888      8888888 .d8888b.   8888888888b.
//                888   Y88b d88P" "Y88b 888        888  d88P  Y88b  888888   Y88b
//                888    888 888     888 888        888  Y88b.       888888    888
//                888   d88P 888     888 888        888   "Y888b.    888888   d88P
//                8888888P"  888     888 888        888      "Y88b.  8888888888P"
//                888 T88b   888     888 888        888        "888  888888
//                888  T88b  Y88b. .d88P 888        888  Y88b  d88P  888888
//                888   T88b  "Y88888P"  88888888 8888888 "Y8888P"   888888
// ================================================================================================
// ================================================================================================
// ================================================================================================
// ================================================================================================

    override fun executeCredReaderDisplayPolicyAssertion(
            policy: Policy?,
            context: PolicyActionContext?,
            state: Boolean,
            assertion: CredReaderDisplayPolicyAssertion?,
            sessionHolder: SessionHolder?,
            logPrefix: String?) {
        // The assertion has no effect on this platform. It is only debug-logged.
        if (logger.isDebugEnabled)
            logger.debug(logPrefix + "executeCredReaderDisplayPolicyAssertion: not applicable to ZK Omni, ignoring")
    }

    override fun executeDevAspectStatePolicyAssertion_Actuator(
            policy: Policy?,
            context: PolicyActionContext?,
            state: Boolean,
            assertion: DevAspectStatePolicyAssertion?,
            sessionHolder: SessionHolder?,
            logPrefix: String?) {
        // The assertion has no effect on this platform. It is only debug-logged.
        if (logger.isDebugEnabled)
            logger.debug(logPrefix + "executeDevAspectStatePolicyAssertion_Actuator: not applicable to ZK Omni, ignoring")
    }

    override fun executeDevAspectStatePolicyAssertion_Camera(
            policy: Policy?,
            context: PolicyActionContext?,
            state: Boolean,
            assertion: DevAspectStatePolicyAssertion?,
            sessionHolder: SessionHolder?,
            logPrefix: String?) {
        // The assertion has no effect on this platform. It is only debug-logged.
        if (logger.isDebugEnabled)
            logger.debug(logPrefix + "executeDevAspectStatePolicyAssertion_Camera: not applicable to ZK Omni, ignoring")
    }

    override fun executeDevAspectStatePolicyAssertion_Door(
            policy: Policy?,
            context: PolicyActionContext?,
            state: Boolean,
            assertion: DevAspectStatePolicyAssertion,
            sessionHolder: SessionHolder,
            logPrefix: String) {
        // The base handling runs only when a context is present. The re-query below still runs
        // without one if the expression is SPECIFIC.
        if(context != null) {
            super.executeDevAspectStatePolicyAssertion_Door(policy, context, state, assertion, sessionHolder, logPrefix)
        }

        if (assertion.doorMode == null || assertion.doorMode!!.isEmpty()) {
            // Return early unless the assertion sets a non-empty doorMode, takes the mode from the
            // schedule level, or resets it. Other assertions leave the device options alone.
            if (assertion.doorModeFromSchedLevel != true && !assertion.isDoorModeReset) {
                return
            }
        }

        // A SPECIFIC expression names its devices outright, so it can be evaluated without a
        // context. Any other type needs the context, which is why a null context only warns and
        // returns.
        val devs = if(assertion.devExpression?.type == DevExpressionType.SPECIFIC) {
            ExpressionEvaluator.getDevs(assertion.devExpression!!.generalDevRestriction, sessionHolder)
        } else if(context != null) {
            ExpressionEvaluator.getDevs(context, assertion.devExpression, sessionHolder)
        } else {
            logger.warn(logPrefix + "executeDevAspectStatePolicyAssertion_Door: context is null and devExpression is not SPECIFIC, cannot evaluate")
            return
        }
        for (d in DbFacade.getDevOrMembers(devs, arrayOf(DevType.DOOR))) {
            // Doors with no entry in the backing store are skipped, since this driver holds no
            // state to re-query for them.
            val doorState = doorStatesBackingStore.get(d.unid!!) ?: continue
            logger.info(doorState.logPrefix + "executeDevAspectStatePolicyAssertion_Door: door mode changed, re-querying device options: " + Logging.devAspectStatePolicyAssertionToString(assertion))
            // Tasks are submitted keyed by the door unid, so work for one door goes through the
            // executor under that key.
            executor!!.submit(doorState.doorUnid, doorState.logPrefix, DoorRequeryOptionsTask(doorState.doorRef, doorState.logPrefix))
        }
    }

    override fun pushPolicyState_Device(devUnid: Int, reason: String) {
        // An unknown devUnid is ignored without logging.
        val state = doorStatesBackingStore[devUnid] ?: return
        logger.info(state.logPrefix + "pushPolicyState_Device: " + reason + ": re-querying device options")
        executor!!.submit(state.doorUnid, state.logPrefix, DoorRequeryOptionsTask(state.doorRef, state.logPrefix))
    }

// ================================================================================================
// ================================================================================================
// ================================================================================================
// ================================================================================================
//             .d888        .d8888b.  888b     d888        d8888 888b    888 8888888b.   .d8888b.
//            d88P"        d88P  Y88b 8888b   d8888       d88888 8888b   888 888  "Y88b d88P  Y88b
//            888          888    888 88888b.d88888      d88P888 88888b  888 888    888 Y88b.
//          8888888        888        888Y88888P888     d88P 888 888Y88b 888 888    888  "Y888b.
//            888          888        888 Y888P 888    d88P  888 888 Y88b888 888    888     "Y88b.
//            888          888    888 888  Y8P  888   d88P   888 888  Y88888 888    888       "888
//            888          Y88b  d88P 888   "   888  d8888888888 888   Y8888 888  .d88P Y88b  d88P
//            888           "Y8888P"  888       888 d88P     888 888    Y888 8888888P"   "Y8888P"
// ================================================================================================
// ================================================================================================
// ================================================================================================
// ================================================================================================

    override fun doorMomentaryUnlock_singleDev(sessionHolder: SessionHolder, door: Door, doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?) {
        val logPrefix = logPrefix(door)

        logger.info(logPrefix + "doorMomentaryUnlock_singleDev: " + DoorRef(door))

        if(!doorServicedByThisDriver(door)) {
            // Doors of other platforms, or with a non-Omni parent, are rejected before anything is
            // queued.
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        executor!!.submit(door.unid, logPrefix, DoorMomentaryUnlockTask(EvtDevRef(door), logPrefix))
    }

    override fun doorSoftwareUpdate_singleDev(sessionHolder: SessionHolder, door: Door, params: SoftwareUpdateDevActionParams) {
        val logPrefix = logPrefix(door)

        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        val su = params.softwareUpdate
                ?: throw IllegalArgumentException("doorSoftwareUpdate_singleDev: SoftwareUpdateDevActionParams.softwareUpdate is null")

        logger.info(logPrefix + "doorSoftwareUpdate_singleDev: " + DoorRef(door) +
                " softwareUpdate.unid=" + su.unid +
                " filename=" + su.filename +
                " versionNumber=" + su.versionNumber)

        // This runs before submit, so a model mismatch throws to the caller and no task is queued.
        verifyDoorModelMatchesSoftwareUpdate(door, su, logPrefix)

        // A null unid or filename throws here through !!. The filename has already been parsed as
        // a model above.
        executor!!.submit(door.unid, logPrefix, DoorSoftwareUpdateTask(
            EvtDevRef(door),
            logPrefix,
            su.unid!!,
            su.filename!!,
            su.versionNumber,
            su.path,
            su.devPlatform,
            su.devType,
            su.devMod))
    }

    // Cross-checks the SoftwareUpdate's filename-derived model against the door's
    // devMod, so a bundle for the wrong model is rejected before anything is
    // pushed to the device. The door's model comes from devMod via the parser's
    // device-name table.
    private fun verifyDoorModelMatchesSoftwareUpdate(door: Door, su: SoftwareUpdate, logPrefix: String) {
        val doorModel = ZkOmniSoftwareUpdateFilenameParser.expectedDeviceNameForDevMod(door.devMod)
                ?: throw IllegalArgumentException(
                        logPrefix + "doorSoftwareUpdate_singleDev: door is not pinned to a specific Omni model " +
                        "(devMod=" + door.devMod + "); cannot safely select firmware bundle. " +
                        "Pin the door to DOOR_ZK_OMNI_AC20 or DOOR_ZK_OMNI_AC30 first.")

        val bundleModel = ZkOmniSoftwareUpdateFilenameParser.parseModel(su.filename ?: "")
                ?: throw IllegalArgumentException(
                        logPrefix + "doorSoftwareUpdate_singleDev: could not parse Omni model from " +
                        "filename '" + su.filename + "' (SoftwareUpdate unid=" + su.unid + ")")

        // Both sides come from the same parser's naming, so a plain equality check suffices.
        if (bundleModel != doorModel) {
            throw IllegalArgumentException(
                    logPrefix + "doorSoftwareUpdate_singleDev: bundle model '" + bundleModel + "' " +
                    "(from filename '" + su.filename + "') does not match door model '" + doorModel + "' " +
                    "(from devMod=" + door.devMod + ")")
        }
    }

    override fun doorReboot_singleDev(sessionHolder: SessionHolder, door: Door) {
        val logPrefix = logPrefix(door)

        logger.info(logPrefix + "doorReboot_singleDev: " + DoorRef(door))

        if(!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        // Unlike the other actions, which use executor!! and throw, a null executor here drops the
        // reboot without error.
        executor?.submit(door.unid, logPrefix, DoorReboot_singleDevRunnable(EvtDevRef(door), logPrefix))
    }

    private fun doorReboot_singleDev_correctThread(doorState: DoorState) {
        logger.info(doorState.logPrefix + "doorReboot_singleDev_correctThread")

        // An earlier pending command is overwritten, not queued. It is only logged as a warning.
        if (doorState.pendingControlDeviceCommand != null) {
            logger.warn(doorState.logPrefix + "doorReboot_singleDev_correctThread: pendingControlDeviceCommand already set to " + doorState.pendingControlDeviceCommand)
        }

        val pendingControlDeviceCommand = ControlDeviceCommand(COMMAND_ID_TO_BE_SET_LATER, "03000000")

        doorState.pendingControlDeviceCommand = pendingControlDeviceCommand

        logger.info(doorState.logPrefix + "doorReboot_singleDev_correctThread: setting pending command: " + pendingControlDeviceCommand)
    }

    private fun doorServicedByThisDriver(door: Door): Boolean {
        // Both the door and its physical parent must be ZK_OMNI. A door with no physical parent is
        // never serviced. Identity comparison is enough for enum constants.
        return (door.devPlatform === PLATFORM
                && door.physicalParent != null
                && door.physicalParent!!.devPlatform === PLATFORM)
    }

    override fun healthCheck() {
        super.healthCheck()

        // Throws if called before executor is set.
        healthCheck(executor!!)

        // The self-request is made only when the handler is not already serving a health-check
        // request.
        if (!healthCheckHandler.handlingGetHealthCheck()) {
            // With no zkOmniDriverConfig, the default config's web server settings are used.
            val config = daemonGlobals.daemonConfig.zkOmniDriverConfig ?: ZkOmniDriverConfig()
            val webServerConfig = config.webServerConfig
            val port = if (webServerConfig.listenPort != 0) webServerConfig.listenPort else 7100
            val scheme = if (webServerConfig.isUseHttps) "https" else "http"
            Z9HealthCheck.INSTANCE.healthCheck("$scheme://localhost:$port/iclock/health-check")
        }
    }

    inner class DevStateRunnable_SingleDoor(
        private val doorRef: EvtDevRef, private val logPrefix: String) : Runnable {
        override fun run() {
            // Exceptions are logged and swallowed so none escape run().
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {
            val operation = "DevStateRunnable_SingleDoor"
            // If another operation holds the door, this pass is skipped and not retried here.
            if (!doorClaims.claim(doorRef, operation, 0L)) {
                if (logger.isDebugEnabled())
                    logger.debug("${logPrefix}${operation}: not claimed: $doorRef")
                return
            }
            try {
                val session = dbFacade.openSession()
                try {
                    val doorState = doorStatesBackingStore.get(doorRef.unid)
                    if (null != doorState) {
                        // openSession may return null; this fails fast rather than passing null
                        // on.
                        updateDoorDevState(doorState, session!!)
                        doorStatesBackingStore.update(doorState)
                    }
                    // This commits whether or not a DoorState was found.
                    DbFacade.flushAndCommitIfTransactionActive(session)
                } finally {
                    dbFacade.closeSession(session)
                }
            } finally {
                // This sits in the outer finally, so the claim is released even when opening or
                // using the session throws.
                doorClaims.release(doorRef, operation)
            }
        }

    }

    inner class DoorMomentaryUnlockTask(private val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        private var claimAttempts = 0

        override fun run() {
            if (stopping) {
                return
            }

            val operation = "DoorMomentaryUnlockTask"
            // The attempt counter is incremented before the call, so the first run counts as
            // attempt 1. Only this task passes an explicit limit of 10; the others use
            // claimDoorForTask's default.
            if (!claimDoorForTask(doorRef, operation, logPrefix, this, ++claimAttempts, MOMENTARY_UNLOCK_CLAIM_ATTEMPTS)) {
                return
            }
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid)
                if (null != doorState.pendingControlDeviceCommand) {
                    logger.warn("${doorState.logPrefix}${operation}: pendingControlDeviceCommand already set to ${doorState.pendingControlDeviceCommand}")
                }
                val control = ControlDeviceCommand(COMMAND_ID_TO_BE_SET_LATER, "01010105")
                // This overwrites any command that is still pending. The earlier one is only
                // logged above, not kept.
                doorState.pendingControlDeviceCommand = control
                logger.info("${doorState.logPrefix}${operation}: setting pending command: $control")
                doorStatesBackingStore.update(doorState)
            } catch (e: DoorOfflineException) {
                logger.info("${logPrefix}${operation}: doorRef=${doorRef}: $e")
            } catch (e: Exception) {
                logger.warn("${logPrefix}${operation}: doorRef=${doorRef}: $e", e)
            } finally {
                doorClaims.release(doorRef, operation)
            }
        }
    }

    inner class DoorResync_singleDevRunnable(val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        private var claimAttempts = 0

        override fun run() {
            if (stopping) {
                return
            }

            val operation = "DoorResync_singleDevRunnable"
            if (!claimDoorForTask(doorRef, operation, logPrefix, this, ++claimAttempts)) {
                return
            }
            try {
                val doorState: DoorState? = doorStatesBackingStore.get(doorRef.unid)
                // Returning inside try still runs the finally and releases the claim.
                if (null == doorState) {
                    logger.warn("${logPrefix}${operation}: No DoorState for $doorRef")
                    return
                }
                doorResync_singleDev_correctThread(doorState)
                // The resync mutates doorState in memory; this persists it to the backing store.
                doorStatesBackingStore.update(doorState)
            } finally {
                doorClaims.release(doorRef, operation)
            }
        }
    }

    // --------------------------------------------------------------------------------------
    // Queues a GetOptions command for the door
    // --------------------------------------------------------------------------------------
    inner class DoorRequeryOptionsTask(private val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        private var claimAttempts = 0

        override fun run() {
            if (stopping) {
                return
            }

            val operation = "DoorRequeryOptionsTask"
            if (!claimDoorForTask(doorRef, operation, logPrefix, this, ++claimAttempts)) {
                return
            }
            try {
                val doorState = doorStatesBackingStore.get(doorRef.unid)
                if (null == doorState) {
                    logger.info("${logPrefix}${operation}: No DoorState for $doorRef")
                    return
                }
                // This replaces any GetOptions command already pending.
                doorState.pendingGetOptionsCommand = initialGetOptionsCommand()
                doorStatesBackingStore.update(doorState)
                logger.info("${logPrefix}${operation}: queued GET OPTIONS for $doorRef")
            } finally {
                doorClaims.release(doorRef, operation)
            }
        }
    }

    inner class DoorReboot_singleDevRunnable(private val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        private var claimAttempts = 0

        override fun run() {
            if (stopping) {
                return
            }

            val operation = "DoorReboot_singleDevRunnable"
            if (!claimDoorForTask(doorRef, operation, logPrefix, this, ++claimAttempts)) {
                return
            }
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid)
                doorReboot_singleDev_correctThread(doorState)
                doorStatesBackingStore.update(doorState)
            } catch (e: Exception) {
                // This covers the offline case as well, logged at warn with no stack trace.
                logger.warn("${logPrefix}doorReboot_singleDev_correctThread: $e")
            } finally {
                doorClaims.release(doorRef, operation)
            }
        }
    }

    inner class DoorSoftwareUpdateTask(
        private val doorRef: EvtDevRef,
        val logPrefix: String,
        val softwareUpdateUnid: Int,
        val filename: String,
        val versionNumber: String?,
        val customPath: String?,
        val devPlatform: DevPlatform?,
        val devType: DevType?,
        val devMod: DevMod?,
    ) : Runnable {
        private var claimAttempts = 0

        /**
         * Tasks already scheduled when the driver stops exit here without claiming the door.
         */
        override fun run() {
            if (stopping) return

            val operation = "DoorSoftwareUpdateTask"
            // The count lives on this instance, so repeated runs of the same task report a rising
            // attempt number.
            ++claimAttempts
            // The return sits outside the try, so a failed claim never reaches the finally and
            // never releases a claim this task does not hold.
            if (!claimDoorForTask(
                    doorRef,
                    operation,
                    logPrefix,
                    this,
                    claimAttempts,
                )
            ) {
                return
            }

            // Once the claim succeeds, the finally releases it on every path, including offline
            // doors and missing files.
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid)

                if (doorState.pendingUpgradeCommand != null) {
                    // Only one pending upgrade is kept; log and replace it.
                    logger.warn(
                        "${doorState.logPrefix}DoorSoftwareUpdateTask: pendingUpgradeCommand already set " +
                        "to ${doorState.pendingUpgradeCommand}; replacing with new bundle"
                    )
                }

                // Resolved before the door state is touched, so a missing bundle leaves the
                // existing pending command unchanged.
                val file = resolveSoftwareUpdateFile()
                val fileSize = file.length()
                val md5 = FileInputStream(file).use { DigestUtils.md5Hex(it) }
                // For example, unid 42 gives "softwareUpdate-42".
                val url = "$URL_PREFIX$softwareUpdateUnid"

                val command = UpgradeCommand(COMMAND_ID_TO_BE_SET_LATER, md5, fileSize, url)
                command.softwareUpdateUnid = softwareUpdateUnid
                doorState.pendingUpgradeCommand = command
                doorState.lastIssuedUpgradeVersionNumber = versionNumber

                logger.info(
                    "${doorState.logPrefix}DoorSoftwareUpdateTask: queued UPGRADE command for " +
                    "SoftwareUpdate.unid=${softwareUpdateUnid} file=${file.path} size=$fileSize " +
                    "md5=$md5 url=$url"
                )

                // Persisted last, after both the command and the version number are set on the
                // state.
                doorStatesBackingStore.update(doorState)
            } catch (e: DoorOfflineException) {
                logger.info("${logPrefix}DoorSoftwareUpdateTask: doorRef=${doorRef}: $e")
            } catch (e: Exception) {
                logger.warn("${logPrefix}DoorSoftwareUpdateTask: doorRef=${doorRef}: $e", e)
            } finally {
                doorClaims.release(doorRef, operation)
            }
        }

        /**
         * Resolve the on-disk path of this SoftwareUpdate's bundle file: uses customPath if
         * not blank, otherwise composes a default from the devPlatform/devType/devMod
         * ordinals, rooted at the configured softwareUpdatePath directory ("swupdates" if unset).
         */
        private fun resolveSoftwareUpdateFile(): File {
            // If daemonGlobals is null this throws, and run logs it as a warning.
            val softwareUpdateConfig = daemonGlobals!!.daemonConfig.softwareUpdateConfig
            val folderRoot =
                if (softwareUpdateConfig == null) "swupdates"
                else softwareUpdateConfig.softwareUpdatePath ?: "swupdates"
            val pathPart =
                if (customPath != null && !customPath.isBlank()) customPath
                else run {
                    // A null enum falls back to ordinal 0. For example, platform 2, type 5 and no
                    // mod give "2/5/0" on a '/' separator system.
                    val plat = devPlatform?.ordinal ?: 0
                    val dtyp = devType?.ordinal ?: 0
                    val dmod = devMod?.ordinal ?: 0
                    "$plat${File.separator}$dtyp${File.separator}$dmod"
                }
            val file = File(File(folderRoot, pathPart), filename)
            // isFile also rejects a directory with the bundle's name.
            if (!file.isFile) {
                throw FileNotFoundException("SoftwareUpdate file not found on disk: ${file.absolutePath}")
            }
            return file
        }
    }

    /**
     * Marks every placeholder controller as online + encrypted and records the
     * platform software version.
     */
    inner class InitialDevStateRunnable : Runnable {
        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {
            val dbSession = dbFacade.openSession()
            try {
                // find placeholders
                @Suppress("UNCHECKED_CAST")
                val controllers = dbSession.createCriteria(Controller::class.java)
                    .add(
                        Restrictions.eq(
                            ObjPropertyAuto.Controller.devMod.propertyName,
                            DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER,
                        ))
                    .list() as List<Controller>

                for (controller in controllers) {
                    dbFacade.changeDevAspectState(
                        "",
                        dbSession,
                        controller,
                        CommStateDelta(CommState.ONLINE),
                        CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                        DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION),
                    )
                }

                // An empty placeholder list still reaches this point and commits nothing.
                DbFacade.flushAndCommitIfTransactionActive(dbSession)
            } finally {
                // The session is closed even when the query or a state change throws.
                dbFacade.closeSession(dbSession)
            }
        }
    }
}
