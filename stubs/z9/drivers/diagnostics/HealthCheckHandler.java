// Stand-in for the host platform's handler of health-check requests.
package z9.drivers.diagnostics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.logging.log4j.Logger;

public class HealthCheckHandler {
    public interface Check { void run() throws Exception; }

    private final List<Check> checks = new CopyOnWriteArrayList<>();
    private final AtomicInteger serving = new AtomicInteger();

    // The host registers each running driver's healthCheck() here.
    public void addCheck(Check check) { checks.add(check); }

    public void removeCheck(Check check) { checks.remove(check); }

    // Runs the registered checks: 200 when all pass, else 503. While it runs, handlingGetHealthCheck() is true.
    public int handleGetHealthCheck(Logger logger) {
        serving.incrementAndGet();
        try {
            for (Check c : checks) c.run();
            return 200;
        } catch (Exception e) {
            logger.warn("health check failed: " + e, e);
            return 503;
        } finally {
            serving.decrementAndGet();
        }
    }

    public boolean handlingGetHealthCheck() { return serving.get() > 0; }
}
