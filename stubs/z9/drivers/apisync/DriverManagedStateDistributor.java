// Stand-in for the host platform's distributor of per-device claims among daemon instances.
package z9.drivers.apisync;

import java.util.concurrent.ConcurrentHashMap;
import z9.om.evt.EvtDevRef;

public class DriverManagedStateDistributor {
    private record Claim(String owner, String operation, long expiresAtMillis) {}

    // Shared by every distributor in this JVM, so two hosts in one process contend like two instances.
    private static final ConcurrentHashMap<Integer, Claim> claims = new ConcurrentHashMap<>();

    private final String owner;
    private final long leaseMillis;

    public DriverManagedStateDistributor(String owner, long leaseMillis) {
        this.owner = owner;
        this.leaseMillis = leaseMillis;
    }

    // True when the device is free, its claim lapsed, or this owner already holds it.
    public boolean claim(EvtDevRef ref, String operation) {
        long now = System.currentTimeMillis();
        Claim c = claims.compute(ref.getUnid(), (k, old) ->
                old == null || old.expiresAtMillis() < now || old.owner().equals(owner)
                        ? new Claim(owner, operation, now + leaseMillis) : old);
        return c.owner().equals(owner);
    }

    // Extends a claim this owner still holds; false once it lapsed or another owner took it.
    public boolean renew(EvtDevRef ref, String operation) {
        long now = System.currentTimeMillis();
        Claim c = claims.computeIfPresent(ref.getUnid(), (k, old) ->
                old.owner().equals(owner) && old.expiresAtMillis() >= now
                        ? new Claim(owner, old.operation(), now + leaseMillis) : old);
        return c != null && c.owner().equals(owner) && c.expiresAtMillis() >= now;
    }

    // False when the claim had lapsed (or another owner holds it) by the time of the release.
    public boolean release(EvtDevRef ref, String operation) {
        long now = System.currentTimeMillis();
        boolean[] held = {false};
        claims.computeIfPresent(ref.getUnid(), (k, old) -> {
            if (!old.owner().equals(owner)) return old;
            held[0] = old.expiresAtMillis() >= now;
            return null;
        });
        return held[0];
    }
}
