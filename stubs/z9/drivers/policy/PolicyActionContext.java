// Stand-in for the host platform's context of a policy action: the devs the acting policy applies to.
package z9.drivers.policy;

import java.util.LinkedHashSet;
import java.util.Set;

public class PolicyActionContext {
    private final Set<Integer> devUnids;

    public PolicyActionContext(Set<Integer> devUnids) { this.devUnids = new LinkedHashSet<>(devUnids); }

    public Set<Integer> getDevUnids() { return devUnids; }
}
