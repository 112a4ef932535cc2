// Stand-in for the host platform's log formatter of a dev reference.
package z9.xml;

import z9.om.dev.Dev;

public class DevRef {
    private final String text;

    public DevRef(Dev dev) { this("Dev", dev); }

    protected DevRef(String kind, Dev dev) {
        text = kind + "[unid=" + dev.getUnid() + ", name=" + dev.getName() + ", externalId=" + dev.getExternalId()
                + ", devMod=" + dev.getDevMod() + "]";
    }

    @Override
    public String toString() { return text; }
}
