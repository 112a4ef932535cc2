package z9.drivers.zkteco.omni

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.function.BooleanSupplier

import org.apache.logging.log4j.Logger

import z9.drivers.ClaimKeeper
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.om.evt.EvtDevRef
import z9.util.UnobfuscatedLoggerFactory

/**
 * Exclusive claims on the doors of the boxes managed by this driver instance.
 *
 * Within one jvm a door is guarded by a fair [Semaphore], so two managers never issue
 * contradicting commands to the same door. Across instances each acquisition goes through
 * [DriverManagedStateDistributor.claim]. The [ClaimKeeper] keeps held claims alive.
 *
 * Order: acquire the jvm semaphore, then the distributor claim, then the hardware call, then
 * release the distributor claim, then release the jvm semaphore.
 */
class DoorClaims(
    private val distributor: DriverManagedStateDistributor,

    /** How often a blocked acquisition retries the distributor claim. */
    private val retryIntervalMs: Long = DEFAULT_RETRY_INTERVAL_MS,

    /** A release logs a warning when the claim was held longer than this. */
    private val slowHoldMs: Long = DEFAULT_SLOW_HOLD_MS,

    /** Tells the keeper when the node is stopping. */
    stopping: BooleanSupplier = BooleanSupplier{false},

    /** Passed to the [ClaimKeeper] for both of its intervals. */
    renewalIntervalSeconds: Long = DEFAULT_RENEWAL_INTERVAL_SECONDS,
) {
    private val permits = ConcurrentHashMap<Int, Semaphore>()
    private val holders = ConcurrentHashMap<Int, Holder>()

    private val keeper = ClaimKeeper(
        distributor,
        HeldDoors(),
        stopping,
        renewalIntervalSeconds,
        renewalIntervalSeconds,
    )

    /** Start renewing the held claims on the [ClaimKeeper] daemon. */
    fun start(threadGroup: ThreadGroup, threadName: String) = keeper.start(threadGroup, threadName)

    private class Holder(val doorRef: EvtDevRef, val operation: String, val sinceMillis: Long)

    /**
     * The held claims, as seen by the [keeper]. A door claim is always kept and never settles
     * on a lane.
     */
    private inner class HeldDoors: ClaimKeeper.Devices<Holder> {
        override fun states(): Collection<Holder> = holders.values
        override fun claimRef(state: Holder) = state.doorRef
        override fun logPrefix(state: Holder) = "${state.operation}: "
        override fun keepsClaim(state: Holder) = true
        // Identity, not equality: once release removes the holder or a later claim replaces it,
        // the keeper treats this state as stale and stops renewing it.
        override fun current(state: Holder) = holders[state.doorRef.unid] === state
        override fun connectionOpen(state: Holder) = false
        override fun settles(state: Holder) = false
        // This is never reached, as settles is always false.
        override fun onLane(state: Holder, task: Runnable): Nothing =
            throw IllegalStateException("DoorClaims never settles a claim on a lane")
        override fun dropConnection(state: Holder) {}
        override fun recordOnline(state: Holder) = false
        override fun notifyOnline(state: Holder) {}
    }

    fun stop() = keeper.stop()

    fun thread(): Thread? = keeper.thread()

    /** Renew all claims held by this instance. */
    internal fun renewHeld() = keeper.renewAll()

    /** A description of who holds the door, or null when it is free. */
    fun describeHolder(doorUnid: Int): String? {
        val holder = holders[doorUnid] ?: return null
        val heldMs = System.currentTimeMillis() - holder.sinceMillis
        return "${holder.operation} for $heldMs ms"
    }

    /**
     * Claim the [doorRef] door, or return false once [waitMs] went by without a success.
     *
     * The jvm guard is a [Semaphore] rather than a thread-owned lock, as a door claim outlives
     * the calling thread and is given up by [release].
     */
    fun claim(doorRef: EvtDevRef, operation: String, waitMs: Long): Boolean {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMs)
        val unid = doorRef.unid
        // computeIfAbsent gives every caller for a unid the same fair single-permit semaphore, so
        // waiters are served in arrival order. Entries are never removed.
        val permit = permits.computeIfAbsent(unid) { Semaphore(1, true) }
        // The deadline is taken before this wait, so time spent waiting for the permit counts
        // against the distributor retries. With waitMs 500 and a 300 ms permit wait, 200 ms are
        // left for retrying.
        if (!permit.tryAcquire(waitMs, TimeUnit.MILLISECONDS)) return false
        var claimed = false
        try {
            do {
                // The distributor claim is retried while the jvm semaphore is held
                if (distributor.claim(doorRef, operation)) {
                    claimed = true
                    // The holder is recorded only after the distributor grants the claim, and from
                    // then on the keeper renews it.
                    holders[doorRef.unid] = Holder(doorRef, operation, System.currentTimeMillis())
                    return true
                }
                val remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                if (remainingMs <= 0) return false
                // The sleep never runs past the deadline: with a 100 ms interval and 30 ms left,
                // it sleeps 30 ms.
                Thread.sleep(minOf(retryIntervalMs, remainingMs))
            } while (true)
        }
        finally {
            // A claim taken keeps the permit until release, anything else gives it up
            if (!claimed) permit.release()
        }
    }

    /**
     * Give the [doorRef] door claim up at the distributor, then the jvm semaphore.
     */
    fun release(doorRef: EvtDevRef, operation: String) {
        // The holder is removed before the distributor release, so the keeper no longer renews a
        // claim that is being given up.
        val heldSinceMillis = holders.remove(doorRef.unid)?.sinceMillis
        // With no holder recorded, heldMs is -1, which no non-negative slowHoldMs exceeds.
        val heldMs = heldSinceMillis?.let{System.currentTimeMillis() - it} ?: -1L
        if (heldMs > slowHoldMs) {
            logger.warn("$operation held $doorRef for $heldMs ms")
        }
        try {
            if (!distributor.release(doorRef, operation)) {
                logger.warn("$operation: the claim on $doorRef had lapsed by its release, after " +
                    "$heldMs ms: another instance may have taken the door meanwhile")
            }
        }
        finally {
            // The permit is returned even when the distributor release throws, so the door does
            // not stay blocked inside this jvm.
            permits[doorRef.unid]?.release()
        }
    }

    companion object {
        const val DEFAULT_RETRY_INTERVAL_MS = 100L
        const val DEFAULT_SLOW_HOLD_MS = 5000L
        const val DEFAULT_RENEWAL_INTERVAL_SECONDS = 10L

        private val logger: Logger =
            UnobfuscatedLoggerFactory.getLogger(DoorClaims::class.java, "z9.drivers.zkteco.omni", "DoorClaims")
    }
}
