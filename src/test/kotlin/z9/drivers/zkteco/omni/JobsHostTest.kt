/*
 * Tests the ZK Omni driver's host-facing jobs on a running TestHost and checks their effects from
 * the device's side. Each job starts with a direct driver call. Its result is read back by polling
 * /iclock/getrequest as the device, by querying DevAspectStateRow and SyncStateElement rows, or by
 * reading logged events. The driver acts asynchronously, so side effects are awaited through
 * waitUntil or awaitCommand, which poll for up to ten seconds. Entities handed to the driver are
 * loaded in the same transaction through withDoors, tx or placeholder. Only the template test
 * builds its own in-memory database and session instead of a TestHost.
 */
package z9.drivers.zkteco.omni

import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.apache.commons.codec.digest.DigestUtils
import org.apache.logging.log4j.LogManager
import org.junit.jupiter.api.Test
import z9.config.SoftwareUpdateConfig
import z9.daemon.DaemonConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.db.commondata.CommonDoorModes
import z9.drivers.policy.PolicyActionContext
import z9.license.LicenseFacade
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.CredTemplate
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.policy.DevAspectStatePolicyAssertion
import z9.om.policy.ElevatorFloorAccessPolicyAssertion
import z9.om.policy.PolicyVariablePolicyAssertion
import z9.om.softwareupdate.SoftwareUpdate
import z9.platform.zkteco.omni.DevCreationTemplateData_ZK_OMNI

/** Jobs the host starts by calling the driver: door actions, resyncs, policy, db changes, sweep, templates. */
class JobsHostTest {

    /**
     * Fails the test if cond has not turned true within ten seconds, rechecking every 50 ms; a
     * condition already true on the first call returns at once.
     */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            // The deadline is checked only after a failed check, so the condition gets one last
            // try before the assertion fires.
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** Polls as the device until a command line containing [text] arrives (queued tasks run on the executor). */
    private fun TestHost.awaitCommand(serial: String, text: String): String {
        // Holds the matching line found inside the polling lambda; lines of replies without a
        // match are not kept.
        var line: String? = null
        waitUntil("$text for $serial") {
            line = get("/iclock/getrequest?SN=$serial").body.lines().firstOrNull { text in it }
            line != null
        }
        // Non-null here, since waitUntil returns only after the lambda has set line.
        return line!!
    }

    /**
     * Returns the raw Reply so a test can assert that nothing is queued, which shows as a plain
     * 200 OK.
     */
    private fun TestHost.poll(serial: String) = get("/iclock/getrequest?SN=$serial")

    /**
     * Reads one aspect value of a device; uniqueResult gives null when no row exists, which tests
     * use to see a cleared aspect.
     */
    private fun TestHost.aspect(devUnid: Int, aspect: String): String? = tx { s ->
        s.createQuery("select r.value from DevAspectStateRow r where r.devUnid = :d and r.aspect = :a", String::class.java)
            .setParameter("d", devUnid).setParameter("a", aspect).uniqueResult()
    }

    /** Sync elements of objects on the door (the tracker's header row has no objType). */
    private fun TestHost.syncElements(doorUnid: Int): Long = tx { s ->
        s.createQuery("select count(e) from SyncStateElement e where e.destinationId = :d and e.objType is not null", java.lang.Long::class.java)
            .setParameter("d", doorUnid.toString()).uniqueResult().toLong()
    }

    /**
     * Re-reads each door by unid inside this transaction, so the driver gets entities bound to the
     * same session as the SessionHolder; the list keeps the order of serials.
     */
    private fun TestHost.withDoors(vararg serials: String, block: (SessionHolder, List<Door>) -> Unit) = tx { s ->
        block(SessionHolder(s), serials.map { s.get(Door::class.java, door(it).unid) })
    }

    /**
     * Takes the first placeholder controller found; first() throws if there is none, which would
     * fail the test at once.
     */
    private fun TestHost.placeholder(): Controller = tx { s ->
        s.createQuery("from Controller c where c.devMod = :m", Controller::class.java)
            .setParameter("m", DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER).list().first()
    }

    @Test
    fun `door actions queue unlock, reboot and upgrade for the next poll`() {
        // Both queues are drained first, so commands queued during startup cannot satisfy the
        // waits below.
        TestHost.start("SN1", "SN2").use { t ->
            t.drainCommands("SN1"); t.drainCommands("SN2")
            t.withDoors("SN1", "SN2") { sh, doors -> t.driver.doorMomentaryUnlock(sh, doors, DoorMomentaryUnlockDevActionParams()) }
            for (sn in listOf("SN1", "SN2"))
                // matches needs the whole line to fit, so the command id after C: must be digits
                // and nothing may follow the command text.
                assertTrue(Regex("C:\\d+:CONTROL DEVICE 01010105").matches(t.awaitCommand(sn, "CONTROL DEVICE")))
            t.withDoors("SN1") { sh, doors -> t.driver.doorReboot(sh, doors) }
            assertTrue(Regex("C:\\d+:CONTROL DEVICE 03000000").matches(t.awaitCommand("SN1", "CONTROL DEVICE")))

            // Firmware bundle for the AC20 model, on disk where the software update settings point.
            val root = Files.createTempDirectory("swupdates").toFile()
            // The path is set after startup and takes effect for the update requested below,
            // because the bundle is looked up when the job runs.
            t.host.globals.daemonConfig.softwareUpdateConfig = SoftwareUpdateConfig().apply { softwareUpdatePath = root.path }
            val bytes = "firmware bytes".toByteArray()
            File(root, "fw").mkdirs()
            // The file sits at <root>/fw/<filename>, matching path = "fw" and filename on the
            // SoftwareUpdate rows below.
            File(root, "fw/AC20_fw_1.2.3.bin").writeBytes(bytes)
            // SN1's door is switched to the AC20 model in the same transaction that saves both
            // bundles, so the AC20 bundle fits it and the AC30 one does not.
            val (ac20, ac30) = t.tx { s ->
                s.get(Door::class.java, t.door("SN1").unid).devMod = DevMod.DOOR_ZK_OMNI_AC20
                listOf("AC20_fw_1.2.3.bin", "AC30_fw_1.2.3.bin").map { name ->
                    SoftwareUpdate().apply { filename = name; path = "fw"; versionNumber = "1.2.3"; s.save(this) }
                }
            }
            t.withDoors("SN1") { sh, doors -> t.driver.doorSoftwareUpdate_singleDev(sh, doors[0], SoftwareUpdateDevActionParams(ac20)) }
            // The expected line carries the MD5 hex of the file, the url built from the bundle's
            // unid and the byte count; "firmware bytes" is 14 bytes, so size=14.
            assertTrue(Regex("C:\\d+:UPGRADE checksum=${DigestUtils.md5Hex(bytes)},url=softwareUpdate-${ac20.unid},size=${bytes.size}")
                .matches(t.awaitCommand("SN1", "UPGRADE")), "UPGRADE line")

            // A bundle for another model is refused before anything is queued.
            assertFailsWith<IllegalArgumentException> {
                t.withDoors("SN1") { sh, doors -> t.driver.doorSoftwareUpdate_singleDev(sh, doors[0], SoftwareUpdateDevActionParams(ac30)) }
            }
            // A plain OK on the next poll shows the refused AC30 request left no command behind.
            assertEquals(Reply(200, "OK"), t.poll("SN1"))
            root.deleteRecursively()
        }
    }

    @Test
    fun `resyncs clear the sync state, log the event and query the options again`() {
        TestHost.start("SN1", "SN2").use { t ->
            val unids = listOf("SN1", "SN2").map { sn -> t.register(sn); t.drainCommands(sn); t.door(sn).unid }
            assertTrue(unids.all { t.syncElements(it) > 0 }, "registration wrote DEV sync elements")

            // Resync of one door: the test waits for the event because the job runs off the
            // calling thread.
            t.withDoors("SN1") { sh, doors -> t.driver.doorResync_singleDev(sh, doors[0]) }
            waitUntil("DOOR_RESYNC") { t.events(EvtCode.DOOR_RESYNC).size == 1 }
            assertEquals(unids[0], t.events(EvtCode.DOOR_RESYNC).single().devUnid)
            assertEquals(0L, t.syncElements(unids[0]))
            assertTrue("GET OPTIONS" in t.awaitCommand("SN1", "GET OPTIONS"))

            // SN1 is registered again and drained, so the controller resync starts from the same
            // state for both doors and the GET OPTIONS waits see only fresh lines.
            t.register("SN1"); t.drainCommands("SN1")
            val controller = t.placeholder()
            t.tx { s -> t.driver.controllerResync_singleDev(SessionHolder(s), s.get(Controller::class.java, controller.unid)) }
            // Three DOOR_RESYNC events means the one from the single-door resync plus one for each
            // of the two doors.
            waitUntil("CONTROLLER_RESYNC and both doors") {
                t.events(EvtCode.CONTROLLER_RESYNC).size == 1 && t.events(EvtCode.DOOR_RESYNC).size == 3
            }
            assertEquals(controller.unid, t.events(EvtCode.CONTROLLER_RESYNC).single().devUnid)
            for ((i, sn) in listOf("SN1", "SN2").withIndex()) {
                assertEquals(0L, t.syncElements(unids[i]))
                t.awaitCommand(sn, "GET OPTIONS")
            }

            // A controller of another platform is refused at once.
            val site = t.tx { s -> s.get(Controller::class.java, controller.unid).physicalParent as Controller }
            // The site is the placeholder's physical parent, reached through a cast to Controller.
            assertFailsWith<IllegalArgumentException> { t.tx { s -> t.driver.controllerResync_singleDev(SessionHolder(s), site) } }
        }
    }

    @Test
    fun `door mode assertions and policy pushes re-query the options, other assertions are ignored`() {
        TestHost.start("SN1", "SN2").use { t ->
            t.drainCommands("SN1"); t.drainCommands("SN2")
            val unids = listOf(t.door("SN1").unid, t.door("SN2").unid)
            // The context names both doors, so an assertion that acts should queue a command for
            // each.
            val context = PolicyActionContext(unids.toSet())
            t.tx { s ->
                val sh = SessionHolder(s)
                // None of these four calls should queue anything; the two polls below confirm it
                // by answering plain OK.
                t.driver.executePolicyVariablePolicyAssertion(null, context, true, PolicyVariablePolicyAssertion(), sh, "")
                t.driver.executeElevatorFloorAccessPolicyAssertion(null, context, true, ElevatorFloorAccessPolicyAssertion(), sh, "")
                // No door mode, no schedule level, no reset: nothing to re-query; unknown dev: ignored.
                t.driver.executeDevAspectStatePolicyAssertion_Door(null, context, true, DevAspectStatePolicyAssertion(), sh, "")
                // 999_999 is a unid given to no door here, so the push finds no device to act on.
                t.driver.pushPolicyState_Device(999_999, "test")
            }
            assertEquals(Reply(200, "OK"), t.poll("SN1"))
            assertEquals(Reply(200, "OK"), t.poll("SN2"))

            // Setting a door mode is what makes the assertion act: both doors get a GET OPTIONS
            // whose text includes Door1VerifyType.
            val assertion = DevAspectStatePolicyAssertion().apply { doorMode = CommonDoorModes.BIO_ONLY_OR_CARD_ONLY() }
            t.tx { s -> t.driver.executeDevAspectStatePolicyAssertion_Door(null, context, true, assertion, SessionHolder(s), "") }
            for (sn in listOf("SN1", "SN2")) assertTrue("Door1VerifyType" in t.awaitCommand(sn, "GET OPTIONS"))

            // A push for SN2's unid alone queues GET OPTIONS only there; SN1's poll stays a plain
            // OK.
            t.driver.pushPolicyState_Device(unids[1], "test")
            t.awaitCommand("SN2", "GET OPTIONS")
            assertEquals(Reply(200, "OK"), t.poll("SN1"))
        }
    }

    @Test
    fun `database change notices add, remove, restart and re-query door states`() {
        TestHost.start("SN1", "SN2").use { t ->
            val (sn1, sn2) = listOf(t.door("SN1").unid, t.door("SN2").unid)
            // The driver's per-door state store, keyed by door unid; whether it contains a unid
            // shows whether the driver is serving that door.
            val store = t.driver.doorStatesBackingStore
            // Sends a single change notice, as the host would after a commit.
            fun changed(op: DbChangeOp, clazz: Class<*>, unid: Int) = t.driver.onDbChanges(listOf(DbChange(op, clazz, unid)))
            // The edit is committed in its own transaction before the notice goes out, so the
            // driver reads the edited row when it reacts.
            fun update(unid: Int, edit: (Door) -> Unit) = t.tx { s -> edit(s.get(Door::class.java, unid)) }.also {
                changed(DbChangeOp.UPDATE, Door::class.java, unid)
            }
            t.drainCommands("SN1"); t.drainCommands("SN2")
            assertEquals("ONLINE", t.aspect(sn1, "COMM"))

            update(sn1) { it.isEnabled = false }
            waitUntil("SN1 removed") { !store.contains(sn1) }
            waitUntil("SN1 comm cleared") { t.aspect(sn1, "COMM") == null }

            update(sn1) { it.isEnabled = true }
            waitUntil("SN1 added") { store.contains(sn1) }
            // Drained after re-adding, so the GET OPTIONS awaited after the rename comes from the
            // rename notice.
            t.drainCommands("SN1")

            update(sn1) { it.name = "Front door" }
            t.awaitCommand("SN1", "GET OPTIONS")

            // A new externalId restarts the door's state under the same unid; polls for this door
            // now use the serial SN2B.
            update(sn2) { it.externalId = "SN2B" }
            waitUntil("SN2 restarted") { store[sn2]?.doorRef?.externalId == "SN2B" }

            // The controller's time zone is inherited by both doors.
            val controller = t.placeholder()
            t.drainCommands("SN1"); t.drainCommands("SN2B")
            // Only the controller's time zone changes, yet both doors must re-query their options.
            t.tx { s -> s.get(Controller::class.java, controller.unid).timeZone = "Pacific/Chatham" }
            changed(DbChangeOp.UPDATE, Controller::class.java, controller.unid)
            t.awaitCommand("SN1", "GET OPTIONS"); t.awaitCommand("SN2B", "GET OPTIONS")

            // Generates a second placeholder under the same physical parent with the ZK Omni
            // factory, saves every generated object and keeps the unid of the single Controller
            // among them.
            val added = t.tx { s ->
                val c = s.get(Controller::class.java, controller.unid)
                val factory = DevCreationTemplateData_ZK_OMNI.Factory()
                val params = factory.createDevCreationTemplateParams(DevCreationTemplateType.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER)
                factory.createTemplateData(1L, "en", params, emptyList())
                    .generateData(s, c.node, c.physicalParent!!, null).objects
                    .onEach { s.save(it) }.filterIsInstance<Controller>().single().unid
            }
            // The INSERT notice alone brings the new placeholder online, without a restart.
            changed(DbChangeOp.INSERT, Controller::class.java, added)
            waitUntil("new placeholder online") { t.aspect(added, "COMM") == "ONLINE" }

            // A deleted door the driver never knew is ignored.
            changed(DbChangeOp.DELETE, Door::class.java, 999_999)
            // A fixed pause is used because nothing observable should happen; a removal would be
            // missed if it came later than this.
            Thread.sleep(300)
            // setOf(true, true) collapses to {true}, so this matches only when both doors are
            // still in the store.
            assertEquals(setOf(true, true), setOf(store.contains(sn1), store.contains(sn2)))

            // The row is deleted before the notice is sent, matching the order a real deletion
            // would follow.
            t.tx { s -> s.delete(s.get(Door::class.java, sn2)) }
            changed(DbChangeOp.DELETE, Door::class.java, sn2)
            waitUntil("SN2 removed") { !store.contains(sn2) }
        }
    }

    @Test
    fun `dev state sweep reports each door online or offline by its last ping`() {
        TestHost.start("SN1", "SN2").use { t ->
            val (sn1, sn2) = listOf(t.door("SN1").unid, t.door("SN2").unid)
            // Both doors ping first, so each has a lastPing for the sweep to judge.
            assertEquals(Reply(200, "OK"), t.get("/iclock/ping?SN=SN1"))
            assertEquals(Reply(200, "OK"), t.get("/iclock/ping?SN=SN2"))
            val store = t.driver.doorStatesBackingStore
            // SN2's lastPing is moved 16 minutes into the past and written back with store.update,
            // so the sweep sees it as stale and SN1 as fresh.
            store[sn2]!!.also { it.lastPing = System.currentTimeMillis() - 16 * 60_000L; store.update(it) }

            t.driver.submitDevStateSweep()
            waitUntil("both comm states") { t.aspect(sn1, "COMM") != null && t.aspect(sn2, "COMM") != null }
            assertEquals("ONLINE", t.aspect(sn1, "COMM"))
            assertEquals("OFFLINE", t.aspect(sn2, "COMM"))
            // Exactly one transition event per door: ONLINE for SN1 and OFFLINE for SN2.
            assertEquals(listOf(sn1), t.events(EvtCode.DOOR_ONLINE).map { it.devUnid })
            assertEquals(listOf(sn2), t.events(EvtCode.DOOR_OFFLINE).map { it.devUnid })
        }
    }

    @Test
    fun `templates make the placeholder controller, doors and missing bio cred templates`() {
        // Template generation checks the licence, so it is granted before anything is built.
        LicenseFacade.grantForTest(DevPlatform.ZK_OMNI)
        // A private in-memory H2 database for this test; DB_CLOSE_DELAY=-1 keeps it alive between
        // connections while the JVM runs.
        val config = DaemonConfig().apply { jdbcUrl = "jdbc:h2:mem:jobsHostTemplates;DB_CLOSE_DELAY=-1" }
        val db = DbFacade(LogManager.getLogger(javaClass), Z9DaemonGlobals(config))
        val s = db.openSession()
        try {
            // Everything below runs in one transaction that the finally block rolls back, so no
            // rows outlive the test.
            s.beginTransaction()
            val node = Node().also { s.save(it) }
            val site = Controller().apply { name = "Site"; s.save(this) }
            val factory = DevCreationTemplateData_ZK_OMNI.Factory()
            fun generate(params: DevCreationTemplateParams, parent: Controller) =
                factory.createTemplateData(1L, "en", params, emptyList()).generateData(s, node, parent, null).objects
            fun params(type: DevCreationTemplateType?) = DevCreationTemplateParams(type)

            // The first generation also saves the face and palm cred templates, since none exist
            // yet.
            val first = generate(params(DevCreationTemplateType.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER), site).onEach { s.save(it) }
            val controller = first.filterIsInstance<Controller>().single()
            assertEquals(DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER, controller.devMod)
            assertEquals(site.unid, controller.physicalParent!!.unid)
            assertEquals(setOf("BIO_FACE_ZK_ACCESS", "BIO_PALM_ZK_ACCESS"), first.filterIsInstance<CredTemplate>().map { it.tag }.toSet())
            // Flushed so the next generation's lookup sees the saved cred templates and skips
            // making them again.
            s.flush()

            // Two doors are asked for, and the names are applied in list order.
            val doorParams = params(DevCreationTemplateType.DOOR_ZK_OMNI).apply { quantity = 2; doorNames = listOf("Front", "Back") }
            val second = generate(doorParams, controller)
            assertTrue(second.none { it is CredTemplate }, "templates already exist")
            val doors = second.filterIsInstance<Door>()
            assertEquals(listOf("Front", "Back"), doors.map { it.name })
            // === checks that each door's parent is the very controller object passed in, not just
            // an equal one.
            assertTrue(doors.all { it.devMod == DevMod.DOOR_ZK_OMNI && it.devPlatform == DevPlatform.ZK_OMNI && it.physicalParent === controller })

            LicenseFacade.revokeForTest(DevPlatform.ZK_OMNI)
            // The revoked licence is granted back in finally, so later tests still find it granted
            // even if the assertion fails.
            try {
                assertFailsWith<SecurityException> { generate(doorParams, controller) }
            } finally {
                LicenseFacade.grantForTest(DevPlatform.ZK_OMNI)
            }
            // A null template type is refused with IllegalArgumentException.
            assertFailsWith<IllegalArgumentException> { generate(params(null), controller) }
        } finally {
            // Rolled back before the session is closed, undoing every save made in this test.
            s.transaction.rollback()
            db.closeSession(s)
        }
    }
}
