package z9.drivers.zkteco.omni

import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.atomic.AtomicInteger
import org.apache.logging.log4j.LogManager
import org.hibernate.Session
import z9.daemon.DaemonConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.Evt
import z9.example.ExampleHost
import z9.license.LicenseFacade
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.platform.zkteco.omni.DevCreationTemplateData_ZK_OMNI

/** Response of one request a test device made: status and body. */
data class Reply(val status: Int, val body: String)

/**
 * The example host as the tests run it: the test's own call grants the licence, the database is a
 * fresh in-memory one seeded with a placeholder controller and its doors (made through the
 * template factory, as the host does), and the driver listens on a free port.
 */
class TestHost private constructor(val jdbcUrl: String) : AutoCloseable {
    lateinit var host: ExampleHost
    val driver get() = host.driver as ZkOmniDriver
    val db: DbFacade get() = host.dbFacade
    var port = 0
    private val http = HttpClient.newHttpClient()

    fun get(path: String) = send(HttpRequest.newBuilder(uri(path)).GET())
    fun post(path: String, body: String) =
        send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(body)))

    private fun uri(path: String) = URI.create("http://127.0.0.1:$port$path")
    private fun send(builder: HttpRequest.Builder): Reply {
        val response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        return Reply(response.statusCode(), response.body())
    }

    /** Runs [block] in a session and commits what it wrote. */
    fun <T> tx(block: (Session) -> T): T = inSession(jdbcUrl) { session ->
        session.beginTransaction()
        block(session).also { DbFacade.flushAndCommitIfTransactionActive(session) }
    }

    fun door(serial: String): Door = tx { s ->
        DbFacade.findDevByExternalId(s, serial, DevPlatform.ZK_OMNI, z9.om.dev.DevType.DOOR) as Door
    }

    fun events(code: EvtCode? = null): List<Evt> = tx { s ->
        s.createQuery("from Evt order by unid", Evt::class.java).list().filter { code == null || it.code == code }
    }

    /** Polls the device's command queue until it answers `OK`, and returns every command line. */
    fun drainCommands(serial: String, polls: Int = 30): List<String> {
        val lines = ArrayList<String>()
        repeat(polls) {
            val reply = get("/iclock/getrequest?SN=$serial")
            if (reply.body == "OK") return lines
            lines += reply.body.lines().filter { it.isNotBlank() }
        }
        return lines
    }

    /** Registers the door as the device does, so it counts as registered. */
    fun register(serial: String): Reply =
        post("/iclock/registry?SN=$serial", "~DeviceName=AC20 Pro,FirmVer=ZAM180-NF-Ver1.0.0,DeviceType=acc")

    override fun close() = host.stop()

    companion object {
        private val logger = LogManager.getLogger(TestHost::class.java)
        private val databases = AtomicInteger()

        private fun <T> inSession(jdbcUrl: String, block: (Session) -> T): T {
            val config = DaemonConfig()
            config.jdbcUrl = jdbcUrl
            val db = DbFacade(logger, Z9DaemonGlobals(config))
            val session = db.openSession()
            try {
                return block(session)
            } finally {
                db.closeSession(session)
            }
        }

        /** Seeds the controller and one door per serial number, then starts the host. */
        fun start(vararg serials: String, seed: (Session) -> Unit = {}): TestHost {
            LicenseFacade.grantForTest(DevPlatform.ZK_OMNI)
            val test = TestHost("jdbc:h2:mem:zkomni${databases.incrementAndGet()};DB_CLOSE_DELAY=-1")
            test.tx { session ->
                createDevices(session, serials.toList())
                seed(session)
            }
            test.port = ServerSocket(0).use { it.localPort }
            test.host = ExampleHost.start(test.port, test.jdbcUrl)
            return test
        }

        /** Creates the placeholder controller and its doors as the host does, through the template factory. */
        fun createDevices(session: Session, serials: List<String>): List<Door> {
            val node = Node()
            session.save(node)
            val factory = DevCreationTemplateData_ZK_OMNI.Factory()
            val site = Controller()
            site.name = "Site"
            session.save(site)
            val controllerParams = factory.createDevCreationTemplateParams(DevCreationTemplateType.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER)
            val controllerData = factory.createTemplateData(1L, "en", controllerParams, emptyList())
            val controller = controllerData.generateData(session, node, site, null).objects
                .onEach { session.save(it) }.filterIsInstance<Controller>().single()
            val doorParams = factory.createDevCreationTemplateParams(DevCreationTemplateType.DOOR_ZK_OMNI)
            val doors = serials.map { serial ->
                doorParams.serialNum = serial
                doorParams.externalId = null
                factory.createTemplateData(1L, "en", doorParams, emptyList())
                    .generateData(session, node, controller, null).objects
                    .onEach { session.save(it) }.filterIsInstance<Door>().single()
            }
            session.flush()
            return doors
        }
    }
}
