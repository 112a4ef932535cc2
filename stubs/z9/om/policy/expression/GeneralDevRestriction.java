// Stand-in for the host platform's restriction naming specific devs by unid.
package z9.om.policy.expression;

import java.util.LinkedHashSet;
import java.util.Set;

public class GeneralDevRestriction {
    private final Set<Integer> devUnids = new LinkedHashSet<>();

    public Set<Integer> getDevUnids() { return devUnids; }

    @Override
    public String toString() { return "devUnids=" + devUnids; }
}
