/*
 * Exercises DoorClaims, which lets one operation at a time hold a door. It takes both a permit
 * inside this JVM and a claim in a DriverManagedStateDistributor shared with other instances.
 * claim(door, operation, timeoutMs) returns false when the door stays held past the timeout.
 * release(door, operation) frees both parts, and renewHeld refreshes the distributor claim of each
 * door still held. The tests use distinct door unids so their claims never meet.
 */
package z9.drivers.zkteco.omni

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.om.evt.EvtDevRef

class DoorClaimsTest {

    /**
     * The fixed unid makes two claimers, or two claims in a row, target the same door.
     */
    private class Ref(private val id: Int) : EvtDevRef() {
        override fun getUnid(): Int = id
    }

    @Test
    fun `a door is held by one claimer until released, in this jvm and across instances`() {
        val door = Ref(910_001)
        // The short retry interval lets a waiting claim notice a release well within the
        // five-second waits below.
        val a = DoorClaims(DriverManagedStateDistributor("a", 60_000), retryIntervalMs = 20)
        val b = DoorClaims(DriverManagedStateDistributor("b", 60_000), retryIntervalMs = 20)
        assertTrue(a.claim(door, "unlock", 100))
        // describeHolder answers only at the instance that holds the door, which is why b reports
        // null below.
        assertNotNull(a.describeHolder(door.unid))
        assertFalse(a.claim(door, "reboot", 50)) // the jvm permit is taken
        assertFalse(b.claim(door, "reboot", 50)) // the distributor claim is another instance's
        assertNull(b.describeHolder(door.unid))

        // waiters get the door once it is released: in this jvm and at the other instance
        val sameJvm = CompletableFuture.supplyAsync { a.claim(door, "reboot", 5_000) }
        // The sleep lets the waiting claim start before the release it waits for.
        Thread.sleep(100)
        a.release(door, "unlock")
        assertTrue(sameJvm.get(5, TimeUnit.SECONDS))
        val other = CompletableFuture.supplyAsync { b.claim(door, "upgrade", 5_000) }
        Thread.sleep(100)
        // Instance b is still waiting because a's waiting "reboot" claim took the door when
        // "unlock" was released.
        assertFalse(other.isDone)
        a.release(door, "reboot")
        assertNull(a.describeHolder(door.unid))
        assertTrue(other.get(5, TimeUnit.SECONDS))
        b.release(door, "upgrade")
    }

    @Test
    fun `held claims are renewed until released, and a failing release still frees the door in this jvm`() {
        val door = Ref(910_002)
        val renewals = AtomicInteger()
        // This distributor counts renewals and, while failRelease is set, throws from release.
        val distributor = object : DriverManagedStateDistributor("c", 60_000) {
            var failRelease = true
            override fun renew(ref: EvtDevRef, operation: String): Boolean = super.renew(ref, operation).also { renewals.incrementAndGet() }
            override fun release(ref: EvtDevRef, operation: String): Boolean =
                if (failRelease) throw IllegalStateException("down") else super.release(ref, operation)
        }
        val claims = DoorClaims(distributor)
        assertTrue(claims.claim(door, "unlock", 100))
        // One door is held, so renewHeld renews exactly once.
        claims.renewHeld()
        assertEquals(1, renewals.get())
        // The distributor's exception reaches the caller. Yet the renewal count stays at 1 and a
        // new claim succeeds within 50 ms, so the door was still dropped from this JVM's held
        // claims.
        assertFailsWith<IllegalStateException> { claims.release(door, "unlock") }
        claims.renewHeld()
        assertEquals(1, renewals.get())
        assertTrue(claims.claim(door, "reboot", 50))
        // Lifting the failure lets the final release also free the distributor claim.
        distributor.failRelease = false
        claims.release(door, "reboot")
    }
}
