// Stand-in for the host platform's daemon that keeps held device claims alive.
package z9.drivers;

import java.util.function.BooleanSupplier;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.om.evt.EvtDevRef;

public class ClaimKeeper<T> {
    public interface Devices<T> {
        java.util.Collection<T> states();
        EvtDevRef claimRef(T state);
        String logPrefix(T state);
        boolean keepsClaim(T state);
        boolean current(T state);
        boolean connectionOpen(T state);
        boolean settles(T state);
        void onLane(T state, Runnable task);
        void dropConnection(T state);
        boolean recordOnline(T state);
        void notifyOnline(T state);
    }

    private static final Logger logger = LogManager.getLogger(ClaimKeeper.class);

    private final DriverManagedStateDistributor distributor;
    private final Devices<T> devices;
    private final BooleanSupplier stopping;
    private final long renewSeconds;
    private final long retrySeconds;
    private volatile boolean stopped;
    private volatile Thread thread;

    // renewSeconds: between renewal passes; retrySeconds: after a pass in which a renewal failed.
    public ClaimKeeper(DriverManagedStateDistributor distributor, Devices<T> devices, BooleanSupplier stopping,
                       long renewSeconds, long retrySeconds) {
        this.distributor = distributor;
        this.devices = devices;
        this.stopping = stopping;
        this.renewSeconds = renewSeconds;
        this.retrySeconds = retrySeconds;
    }

    public synchronized void start(ThreadGroup threadGroup, String threadName) {
        thread = new Thread(threadGroup, () -> {
            boolean ok = true;
            while (!stopped && !stopping.getAsBoolean()) {
                try {
                    Thread.sleep((ok ? renewSeconds : retrySeconds) * 1000);
                } catch (InterruptedException e) {
                    break;
                }
                if (stopped || stopping.getAsBoolean()) break;
                try {
                    ok = renewAll();
                } catch (RuntimeException e) {
                    logger.error("renewal pass failed", e);
                    ok = false;
                }
            }
        }, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        stopped = true;
        Thread t = thread;
        if (t != null) t.interrupt();
    }

    public Thread thread() { return thread; }

    // One pass over the current states that keep their claim; false when any renewal failed.
    public boolean renewAll() {
        boolean allRenewed = true;
        for (T state : devices.states()) {
            if (!devices.keepsClaim(state) || !devices.current(state)) continue;
            if (!distributor.renew(devices.claimRef(state), "renew")) {
                allRenewed = false;
                logger.warn(devices.logPrefix(state) + "claim lapsed or taken by another instance");
                if (devices.connectionOpen(state)) devices.dropConnection(state);
            } else if (devices.settles(state)) {
                devices.onLane(state, () -> { if (devices.recordOnline(state)) devices.notifyOnline(state); });
            }
        }
        return allRenewed;
    }
}
