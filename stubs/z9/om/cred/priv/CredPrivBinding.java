// Stand-in for the host platform's binding of a privilege to a cred.
package z9.om.cred.priv;

import java.util.Date;
import javax.persistence.*;
import z9.om.cred.Cred;

@Entity
public class CredPrivBinding {
    @Id @GeneratedValue
    private Integer unid;
    @ManyToOne
    private Cred cred;
    @ManyToOne
    private Priv priv;
    @Temporal(TemporalType.TIMESTAMP)
    private Date effective;
    @Temporal(TemporalType.TIMESTAMP)
    private Date expires;

    public Cred getCred() { return cred; }
    public void setCred(Cred cred) { this.cred = cred; }
    public Priv getPriv() { return priv; }
    public void setPriv(Priv priv) { this.priv = priv; }
    public Date getEffective() { return effective; }
    public void setEffective(Date effective) { this.effective = effective; }
    public Date getExpires() { return expires; }
    public void setExpires(Date expires) { this.expires = expires; }
}
