// Stand-in for the host platform's reference to the account of an event.
package z9.om.evt;

import java.util.Objects;
import z9.om.Account;

public class EvtAccountRef implements java.io.Serializable {
    private final Integer unid;

    public EvtAccountRef(Account account) { this.unid = account.getUnid(); }

    public Integer getUnid() { return unid; }

    @Override
    public boolean equals(Object o) { return o instanceof EvtAccountRef && Objects.equals(unid, ((EvtAccountRef) o).unid); }

    @Override
    public int hashCode() { return Objects.hashCode(unid); }

    @Override
    public String toString() { return "EvtAccountRef[unid=" + unid + "]"; }
}
