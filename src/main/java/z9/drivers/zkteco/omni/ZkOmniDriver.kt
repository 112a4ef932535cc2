package z9.drivers.zkteco.omni

import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder.get
import io.javalin.apibuilder.ApiBuilder.path
import io.javalin.apibuilder.ApiBuilder.post
import java.util.LinkedHashMap
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import net.jcip.annotations.GuardedBy
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import z9.config.ZkOmniDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.redis.LocalSerializingCacheImpl
import z9.drivers.zkteco.omni.om.PropertiesSerializer
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.platform.DevPlatformMgr
import z9.util.KeystoreUtil
import z9.webserver.HttpStatusCodeException

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase(logger) {

    companion object {
        private val PLATFORM = DevPlatform.ZK_OMNI

        const val NAME = "ZKTeco Omni Driver"

        /**
         * devMod field for synthesized Door DevObjStates.
         */
        private val doorDevMod = DevMod.DOOR_ZK_OMNI

        /**
         * devPlatform field for Door objects in sync_object_state_tracker.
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
         */
        private var MULTI_CARD_USER_MODE_ENABLED = true

        /**
         * Decides how bio push is sent to the device; read from the VL_BIO_PUSH_MODE_PROPERTY system property.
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

        private val DATE_FORMAT_OPTION = ZkOmniDateFormat.DateFormatOption.FORMAT_1_SECONDS
    }

    enum class VlBioPushMode {
        BIOPHOTO_ONLY,
        BIODATA_ONLY,
        NEGOTIATED
    }

    /**
     * Checked by running threads, such as the door claim renewal, to know when to stop.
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
    private val recordDeserializer = RecordDeserializer()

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

    /**
     * Subtypes synced in addition to the types above.
     */
    private val syncObjSubTypes: Set<SyncObjSubType> = setOf(
        SyncObjSubType.CRED_DOOR, // Indicates syncing the CRED_DOOR_OM_DATA
        SyncObjSubType.DATA_FORMAT_BINARY // Indicates syncing the binary DATA_FORMAT_OM_BINARY_DATA
    )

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

    /**
     * Time budget in milliseconds for assembling a getrequest response.
     */
    internal var getRequestAssemblyBudgetMs: Long = 3000L

    private lateinit var healthCheckHandler: HealthCheckHandler

    /**
     * Serial numbers of devices that sent requests but are not recognized.
     * Used as a weak Set - serial numbers for which there have been no references are candidates to be gc'd.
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
     * Startup order: platform checks, shared state and door claims, web server, then executor and
     * dev state tasks.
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
        // The renewal thread starts before the web server and keeps running until stopping is set.
        doorClaims.start(threadGroup, "<$NAME> door claim renewal")

        // With no driver section in the daemon config, defaults are used, including the HTTP port
        // fallback and one executor thread.
        val driverConfig = daemonGlobals.daemonConfig.zkOmniDriverConfig ?: ZkOmniDriverConfig()

        var listenPort = 0
        // A val assigned once in each branch; it is used only in the startup log line.
        val useHttps: String

        driverConfig.webServerConfig.let {
            // A listenPort of 0 means unset and becomes 7100. The same port is used for the HTTPS
            // connector and for start() below.
            listenPort = if (it.listenPort != 0) it.listenPort else 7100
            if (it.isUseHttps) {
                useHttps = "https"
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
                    customizer.sniHostCheck = false // Disable SNI host check.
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
                useHttps = "http"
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

        logger.info("Starting Javalin web server, using $useHttps, listening on port $listenPort")
        // Both branches above assign javalin, so the non-null assertion holds when this line is
        // reached.
        this.javalin!!.start(listenPort)

        // Executor for timed tasks, spread over its threads in round-robin fashion
        var numExecutorThreads = driverConfig.numExecutorThreads ?: 1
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
        executor.schedule(null, PeriodicDevStateRunnable(), 15, TimeUnit.MINUTES)
    }

    /**
     * An inner class, so it can reach the driver's executor and submitDevStateSweep.
     */
    inner class PeriodicDevStateRunnable : Runnable {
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
            executor?.schedule(null, PeriodicDevStateRunnable(), 15, TimeUnit.MINUTES)
        }

        private fun runSafe() {
            submitDevStateSweep()
        }
    }

}
