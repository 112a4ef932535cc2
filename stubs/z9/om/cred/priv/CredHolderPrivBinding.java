// Stand-in for the host platform's binding of a privilege to a cred holder (queried by HQL).
package z9.om.cred.priv;

import javax.persistence.*;
import z9.om.credholder.CredHolder;

@Entity
public class CredHolderPrivBinding {
    @Id @GeneratedValue
    private Integer unid;
    @ManyToOne
    private CredHolder credHolder;
    @ManyToOne
    private Priv priv;

    public CredHolderPrivBinding() {}
    public CredHolderPrivBinding(CredHolder credHolder, Priv priv) { this.credHolder = credHolder; this.priv = priv; }

    public Priv getPriv() { return priv; }
}
