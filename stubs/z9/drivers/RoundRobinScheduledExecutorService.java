// Stand-in for the host platform's executor that spreads tasks over single-threaded lanes.
package z9.drivers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RoundRobinScheduledExecutorService {
    private static final Logger logger = LogManager.getLogger(RoundRobinScheduledExecutorService.class);

    private final ScheduledThreadPoolExecutor[] lanes;
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private final AtomicInteger next = new AtomicInteger();

    public RoundRobinScheduledExecutorService(ThreadGroup threadGroup, String namePrefix, int numThreads) {
        lanes = new ScheduledThreadPoolExecutor[Math.max(1, numThreads)];
        for (int i = 0; i < lanes.length; i++) {
            String name = namePrefix + " executor-" + i;
            lanes[i] = new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(threadGroup, r, name);
                t.setDaemon(true);
                threads.add(t);
                return t;
            });
            lanes[i].prestartCoreThread();
        }
    }

    // A key always maps to the same lane, so its tasks run one after another in order; null takes turns.
    private ScheduledThreadPoolExecutor lane(Integer key) {
        int i = key == null ? next.getAndIncrement() : key;
        return lanes[Math.floorMod(i, lanes.length)];
    }

    private static Runnable logged(String logPrefix, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                logger.error(logPrefix + "task failed: " + task, t);
                throw t;
            }
        };
    }

    public Future<?> submit(Integer key, Runnable task) { return submit(key, "", task); }

    public Future<?> submit(Integer key, String logPrefix, Runnable task) {
        return lane(key).submit(logged(logPrefix, task));
    }

    public ScheduledFuture<?> schedule(Integer key, Runnable task, long delay, TimeUnit unit) {
        return schedule(key, "", task, delay, unit);
    }

    public ScheduledFuture<?> schedule(Integer key, String logPrefix, Runnable task, long delay, TimeUnit unit) {
        return lane(key).schedule(logged(logPrefix, task), delay, unit);
    }

    public boolean isShutdown() { return lanes[0].isShutdown(); }

    public void shutdownNow() {
        for (ScheduledThreadPoolExecutor l : lanes) l.shutdownNow();
    }

    // Waits up to millis in total for the lane threads to end.
    public void join(int millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        for (Thread t : threads) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return;
            t.join(left);
        }
    }

    public List<Thread> getAllThreads() { return new ArrayList<>(threads); }
}
