/*
 * Tests how the ZK Omni driver starts and stops, and the HTTP routes a device calls: registry,
 * cdata initialization, push, ping, rtdata time, file download and health-check. Most tests start
 * a TestHost, optionally editing seeded doors in its setup block through seedDoor. Each route is
 * then checked both by its reply and by what it records: DevAspectStateRow values read with
 * aspect, door states in the driver's backing store, and events. The startup tests build
 * DaemonConfig themselves, to check the licence check, a port that is already taken and HTTPS
 * keystore creation.
 */
package z9.drivers.zkteco.omni

import java.net.ConnectException
import java.net.ServerSocket
import java.nio.file.Files
import java.security.MessageDigest
import java.net.URL
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import z9.config.KeystoreConfig
import z9.config.ZkOmniDriverConfig
import z9.daemon.DaemonConfig
import z9.daemon.Z9DaemonGlobals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.hibernate.Session
import org.junit.jupiter.api.Test
import z9.config.SoftwareUpdateConfig
import z9.db.DbFacade
import z9.db.DevAspectStateRow
import z9.db.SessionHolder
import z9.example.ExampleHost
import z9.license.LicenseFacade
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.platform.DevPlatformMgr
import z9.om.dev.DevType
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.softwareupdate.SoftwareUpdate
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.presentation.SoftwareVersion

/** Start and stop, the device's handshake routes, time, firmware download, health. */
class JobsStartTest {

    /**
     * Finds a seeded ZK Omni door by its serial (externalId) and casts it to Door, so a setup
     * block can change it.
     */
    private fun seedDoor(s: Session, serial: String) =
        DbFacade.findDevByExternalId(s, serial, DevPlatform.ZK_OMNI, DevType.DOOR) as Door

    /**
     * Returns null when the device has no row for that aspect.
     */
    private fun aspect(t: TestHost, devUnid: Int, key: String): String? = t.tx { s ->
        s.createQuery("from DevAspectStateRow r where r.devUnid = :d and r.aspect = :a", DevAspectStateRow::class.java)
            .setParameter("d", devUnid).setParameter("a", key).uniqueResult()?.value
    }

    /**
     * Null when the driver keeps no state for the door, for example a disabled one.
     */
    private fun doorState(t: TestHost, serial: String) = t.driver.doorStatesBackingStore[t.door(serial).unid]

    /**
     * Same ten-second, 50 ms polling loop as in JobsHostTest, for effects the driver applies off
     * the request thread.
     */
    private fun waitFor(what: String, test: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!test()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /**
     * Succeeds only if connecting to the port fails with ConnectException, meaning nothing listens
     * there.
     */
    private fun refused(port: Int) = assertFailsWith<ConnectException> {
        java.net.Socket("127.0.0.1", port).close()
    }

    @Test
    fun `run refuses without the licence, and with it serves enabled doors until stopped`() {
        // Without the licence, start must throw SecurityException before the web server binds the
        // port.
        LicenseFacade.revokeForTest(DevPlatform.ZK_OMNI)
        // A free port is found by binding port 0 and closing the socket at once.
        val port = ServerSocket(0).use { it.localPort }
        try {
            assertFailsWith<SecurityException> { ExampleHost.start(port, "jdbc:h2:mem:jobsA-nolicence;DB_CLOSE_DELAY=-1") }
            refused(port)
        } finally {
            // The licence is granted back whatever happens, since the rest of this test and other
            // tests need it.
            LicenseFacade.grantForTest(DevPlatform.ZK_OMNI)
        }
        // A web server that cannot start (its port taken) leaves no claim renewal thread running.
        ServerSocket(0).use { taken ->
            val config = DaemonConfig()
            config.jdbcUrl = "jdbc:h2:mem:jobsA-porttaken;DB_CLOSE_DELAY=-1"
            // The port is still held by `taken` inside this use block, so the driver's web server
            // cannot bind it.
            config.zkOmniDriverConfig = ZkOmniDriverConfig().apply { webServerConfig.listenPort = taken.localPort }
            DevPlatformMgr.registerDevPlatform(DevPlatform.ZK_OMNI)
            val driver = ZkOmniDriver()
            assertFails { driver.run(Z9DaemonGlobals(config), ThreadGroup("driver")) }
            // After the failed run, none of the threads the driver started may still be alive.
            assertTrue(driver.threads!!.none { it.isAlive })
            driver.stop()
        }

        // SN2 is disabled before the driver starts, so the driver must hold no state for it.
        val t = TestHost.start("SN1", "SN2") { s -> seedDoor(s, "SN2").isEnabled = false }
        try {
            assertNotNull(doorState(t, "SN1"))
            assertNull(doorState(t, "SN2"))
            val controller = t.door("SN1").physicalParent as Controller
            assertEquals(DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER, controller.devMod)
            waitFor("placeholder online") { aspect(t, controller.unid, "COMM") == "ONLINE" }
            assertEquals(SoftwareVersion.VERSION, aspect(t, controller.unid, "SOFTWARE_VERSION"))
            assertEquals("ENCRYPTED", aspect(t, controller.unid, "COMM_ENCRYPTION"))
            assertEquals(200, t.get("/iclock/health-check").status)
            val threads = t.driver.threads!!
            // At least two driver threads must be running while the host is up.
            assertTrue(threads.size >= 2 && threads.all { it.isAlive }, threads.toString())
        } finally {
            t.close()
        }
        // After close, each thread gets up to five seconds to end, and then the port must be free.
        val threads = t.driver.threads!!
        threads.forEach { it.join(5_000) }
        assertTrue(threads.none { it.isAlive }, threads.toString())
        refused(t.port)
    }

    @Test
    fun `with useHttps the driver makes the missing keystore and serves HTTPS`() {
        LicenseFacade.grantForTest(DevPlatform.ZK_OMNI)
        // The keystore file does not exist yet, since the temp directory is new; the driver must
        // create it.
        val keystore = Files.createTempDirectory("zkomni").resolve("keystore.p12")
        val port = ServerSocket(0).use { it.localPort }
        val config = DaemonConfig()
        config.jdbcUrl = "jdbc:h2:mem:zkomni-https;DB_CLOSE_DELAY=-1"
        config.zkOmniDriverConfig = ZkOmniDriverConfig()
        config.zkOmniDriverConfig!!.webServerConfig.listenPort = port
        config.zkOmniDriverConfig!!.webServerConfig.isUseHttps = true
        config.zkOmniDriverConfig!!.webServerConfig.keystoreConfig =
            KeystoreConfig().apply { this.keystore = keystore.toString(); keystorePassword = "secret" }
        val host = ExampleHost.start(config)
        try {
            assertTrue(Files.exists(keystore))
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
            }
            val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }
            // A serial no door has gets 400, which shows the TLS handshake and the routing both
            // worked.
            val connection = URL("https://127.0.0.1:$port/iclock/ping?SN=UNKNOWN").openConnection() as HttpsURLConnection
            connection.sslSocketFactory = ssl.socketFactory
            connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
            // An unknown serial is refused, over TLS.
            assertEquals(400, connection.responseCode)
        } finally {
            host.stop()
        }
    }

    @Test
    fun `registration answers the registry code, records the door and reports a model mismatch once`() {
        // The door is seeded as AC30, so the model the device reports at registration does not
        // match it.
        TestHost.start("SN100") { s -> seedDoor(s, "SN100").devMod = DevMod.DOOR_ZK_OMNI_AC30 }.use { t ->
            val door = t.door("SN100")
            val reply = t.register("SN100")
            assertEquals(200, reply.status)
            // The code comes from the serial number, so it is the same on every registration.
            assertEquals("RegistryCode=" + "SN100".hashCode().toString(16), reply.body)
            // A second registration gives an equal reply, and the checks below show it adds no
            // second sync element or mismatch event.
            assertEquals(reply, t.register("SN100"))
            assertEquals("ZAM180-NF-Ver1.0.0", aspect(t, door.unid, "SOFTWARE_VERSION"))
            val dev = t.tx { s -> s.createQuery("from SyncStateElement e where e.objType = :t", SyncStateElement::class.java)
                .setParameter("t", SyncObjType.DEV).list() }
            // Exactly one DEV sync element exists, for this door, tagged "registered".
            assertEquals(listOf(door.unid to "registered"), dev.map { it.objUnid to it.remoteTag })
            val mismatch = t.events(EvtCode.EXTERNAL).single()
            assertEquals(door.unid, mismatch.devUnid)
            assertTrue(mismatch.data.contains("AC20 Pro"), mismatch.data)

            // Unknown serial: refused, reported once however often it comes back.
            repeat(2) { assertEquals(400, t.post("/iclock/registry?SN=NOPE", "~DeviceName=AC20 Pro").status) }
            assertEquals(listOf("NOPE"), t.events(EvtCode.UNKNOWN_DOOR_REJECTED).map { it.data })
            // A missing SN, and the bodies "FirmVer=1" and "no pair", are each refused with 400.
            assertEquals(400, t.post("/iclock/registry", "~DeviceName=AC20 Pro").status)
            assertEquals(400, t.post("/iclock/registry?SN=SN100", "FirmVer=1").status)
            assertEquals(400, t.post("/iclock/registry?SN=SN100", "no pair").status)
        }
    }

    @Test
    fun `initialization gives the configuration to a registered door only, and refuses other protocol modes`() {
        TestHost.start("SN1", "SN2").use { t ->
            assertEquals(Reply(200, "OK"), t.get("/iclock/cdata?SN=SN1&options=all"))
            val code = t.register("SN1").body.removePrefix("RegistryCode=")
            val reply = t.get("/iclock/cdata?SN=SN1&options=all&DeviceType=acc")
            assertEquals(200, reply.status)
            val lines = reply.body.lines()
            assertEquals("registry=ok", lines.first())
            assertTrue("RegistryCode=$code" in lines, reply.body)
            // The session id must be exactly 32 lowercase hex characters.
            assertTrue(lines.any { Regex("SessionID=[0-9a-f]{32}").matches(it) }, reply.body)
            assertEquals("ONLINE", aspect(t, t.door("SN1").unid, "COMM"))

            // Another protocol mode: 400, and one event per serial and mode.
            repeat(2) {
                val refused = t.get("/iclock/cdata?SN=SN2&options=all&DeviceType=att&pushver=2.4.1")
                assertEquals(400, refused.status)
                assertTrue(refused.body.startsWith("registry=error"), refused.body)
            }
            // Two refused requests with the same serial and mode produce a single EXTERNAL event.
            val evt = t.events(EvtCode.EXTERNAL).single()
            assertEquals(t.door("SN2").unid, evt.devUnid)
            assertTrue(evt.data.contains("DeviceType=att"), evt.data)
            assertEquals(400, t.get("/iclock/cdata?options=all").status)
        }
    }

    @Test
    fun `push answers the client configuration and reports the door online`() {
        TestHost.start("SN1").use { t ->
            val door = t.door("SN1")
            val reply = t.post("/iclock/push?SN=SN1", "")
            assertEquals(200, reply.status)
            val lines = reply.body.lines()
            assertEquals("ServerVersion=${SoftwareVersion.VERSION}", lines.first())
            for (line in listOf("ErrorDelay=30", "TransTables=User Transaction", "Realtime=1", "TimeoutSec=10"))
                assertTrue(line in lines, reply.body)
            // The SessionID handed to the device must equal the one kept in the door's state.
            val sessionId = lines.single { it.startsWith("SessionID=") }.removePrefix("SessionID=")
            assertEquals(sessionId, doorState(t, "SN1")!!.sessionId)
            assertEquals("ONLINE", aspect(t, door.unid, "COMM"))
            assertNotNull(aspect(t, door.unid, "LAST_COMM"))
            // A single push gives exactly one DOOR_ONLINE event.
            assertEquals(listOf(door.unid), t.events(EvtCode.DOOR_ONLINE).map { it.devUnid })
            assertEquals(400, t.post("/iclock/push", "").status)
        }
    }

    @Test
    fun `heartbeat answers OK and records the ping, also when the door is busy`() {
        TestHost.start("SN1").use { t ->
            val before = System.currentTimeMillis()
            assertEquals(Reply(200, "OK"), t.get("/iclock/ping?SN=SN1"))
            // The recorded ping time must fall between the request's start and now.
            val lastPing = doorState(t, "SN1")!!.lastPing!!
            assertTrue(lastPing >= before && lastPing <= System.currentTimeMillis())

            // Busy: another operation holds the door, so the ping is answered but not processed.
            val ref = EvtDevRef(t.door("SN1"))
            // Claims the door as another operation would hold it; release happens in finally so
            // the door is never left claimed.
            assertTrue(t.driver.doorClaims.claim(ref, "test", 0))
            try {
                // The pause ensures a processed ping would get a later timestamp, so an unchanged
                // lastPing shows the ping was skipped.
                Thread.sleep(5)
                assertEquals(Reply(200, "OK"), t.get("/iclock/ping?SN=SN1"))
                assertEquals(lastPing, doorState(t, "SN1")!!.lastPing)
            } finally {
                t.driver.doorClaims.release(ref, "test")
            }
            assertEquals(400, t.get("/iclock/ping?SN=NOPE").status)
            assertEquals(400, t.get("/iclock/ping").status)
        }
    }

    @Test
    fun `device time answers the GMT time and the door's standard offset`() {
        TestHost.start("SN1") { s -> seedDoor(s, "SN1").timeZone = "Asia/Kolkata" }.use { t ->
            val before = ZkOmniDateFormat.encodeFormat1(java.util.Date(), java.util.TimeZone.getTimeZone("GMT")).toLong()
            val reply = t.get("/iclock/rtdata?SN=SN1&type=time")
            val after = ZkOmniDateFormat.encodeFormat1(java.util.Date(), java.util.TimeZone.getTimeZone("GMT")).toLong()
            assertEquals(200, reply.status)
            // Asia/Kolkata is GMT+5:30, written +0530.
            val m = Regex("DateTime=(\\d+),ServerTZ=\\+0530").matchEntire(reply.body)
            assertNotNull(m, reply.body)
            assertTrue(m.groupValues[1].toLong() in before..after, reply.body)
            // Any type other than time gets 400, as does an unknown serial.
            assertEquals(400, t.get("/iclock/rtdata?SN=SN1&type=state").status)
            assertEquals(400, t.get("/iclock/rtdata?SN=NOPE&type=time").status)
        }
    }

    @Test
    fun `firmware download serves the file of the door's last issued UPGRADE only`() {
        val root = Files.createTempDirectory("jobsA-swupdates").toFile()
        val bytes = "firmware bundle AC20 v1.2.3".toByteArray()
        // The file name is ac20_fw_1.2.3.bin under fw, matching the SoftwareUpdate row saved
        // below.
        root.resolve("fw").apply { mkdirs() }.resolve("ac20_fw_1.2.3.bin").writeBytes(bytes)
        TestHost.start("SN1", "SN2") { s ->
            seedDoor(s, "SN1").devMod = DevMod.DOOR_ZK_OMNI_AC20
            // SN2 is disabled so the driver holds no state for it; its download later gets 503.
            seedDoor(s, "SN2").isEnabled = false
        }.use { t ->
            t.host.globals.daemonConfig.softwareUpdateConfig = SoftwareUpdateConfig().apply { softwareUpdatePath = root.path }
            val su = t.tx { s ->
                SoftwareUpdate().apply { filename = "ac20_fw_1.2.3.bin"; path = "fw"; versionNumber = "1.2.3" }
                    .also { s.save(it) }
            }
            val url = "softwareUpdate-${su.unid}"
            // No UPGRADE issued yet.
            assertEquals(404, t.get("/iclock/file?SN=SN1&url=$url").status)

            t.tx { s -> t.driver.doorSoftwareUpdate_singleDev(SessionHolder(s), seedDoor(s, "SN1"), SoftwareUpdateDevActionParams(su)) }
            // The driver queues the UPGRADE asynchronously, so the test waits for the pending
            // command before draining.
            waitFor("UPGRADE queued") { doorState(t, "SN1")!!.pendingUpgradeCommand != null }
            // Each digest byte is formatted as two lowercase hex digits, giving the same
            // 32-character string as DigestUtils.md5Hex.
            val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
            val upgrade = t.drainCommands("SN1").single { it.contains(":UPGRADE ") }
            assertTrue(upgrade.endsWith(":UPGRADE checksum=$md5,url=$url,size=${bytes.size}"), upgrade)

            assertEquals(Reply(200, String(bytes)), t.get("/iclock/file?SN=SN1&url=$url"))
            // Only the url of the last issued UPGRADE is served: the next unid gets 404, a url
            // without the softwareUpdate- form gets 400, and a missing url gets 400.
            assertEquals(404, t.get("/iclock/file?SN=SN1&url=softwareUpdate-${su.unid!! + 1}").status)
            assertEquals(400, t.get("/iclock/file?SN=SN1&url=firmware.bin").status)
            assertEquals(400, t.get("/iclock/file?SN=SN1").status)
            // An unknown serial gets 404; the disabled door SN2 gets 503.
            assertEquals(404, t.get("/iclock/file?SN=NOPE&url=$url").status)
            assertEquals(503, t.get("/iclock/file?SN=SN2&url=$url").status)
        }
        root.deleteRecursively()
    }

    @Test
    fun `health check answers 200 and the host check requests the driver's own URL`() {
        TestHost.start("SN1").use { t ->
            assertEquals(Reply(200, ""), t.get("/iclock/health-check"))
            // The host-side check requests the driver's own health URL and succeeds while the
            // server listens.
            t.driver.healthCheck()
            // Pointed at a port nothing listens on, the self-request fails and so does the check.
            val web = t.host.globals.daemonConfig.zkOmniDriverConfig!!.webServerConfig
            // Pointed at a free port, the self-request fails; the real port is restored before the
            // stop check.
            web.listenPort = ServerSocket(0).use { it.localPort }
            assertFailsWith<Exception> { t.driver.healthCheck() }
            web.listenPort = t.port
            t.driver.stop()
            // Once stopped, healthCheck throws IllegalStateException rather than trying a request.
            assertFailsWith<IllegalStateException> { t.driver.healthCheck() }
        }
    }
}
