// Stand-in for the host platform's cred entity.
package z9.om.cred;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.IntUnique;
import z9.om.cred.bio.BioSample;
import z9.om.cred.priv.CredPrivBinding;
import z9.om.credholder.CredHolder;

@Entity
public class Cred implements IntUnique, AccountLinked {
    @Id @GeneratedValue
    private Integer unid;
    @Version
    private int version;
    @ManyToOne
    private Account account;
    @ManyToOne
    private CredHolder credHolder;
    @ManyToOne
    private CredTemplate credTemplate;
    private boolean enabled;
    private boolean autoSetName;
    @Temporal(TemporalType.TIMESTAMP)
    private Date effective;
    @Temporal(TemporalType.TIMESTAMP)
    private Date expires;
    @Embedded
    private CardPin cardPin;
    @OneToMany(mappedBy = "cred", cascade = CascadeType.ALL)
    private Set<CredPrivBinding> privBindings = new LinkedHashSet<>();
    @OneToMany(mappedBy = "cred")
    private Set<BioSample> bioSamples = new LinkedHashSet<>();

    public Integer getUnid() { return unid; }
    public int getVersion() { return version; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public CredHolder getCredHolder() { return credHolder; }
    public void setCredHolder(CredHolder credHolder) { this.credHolder = credHolder; }
    public CredTemplate getCredTemplate() { return credTemplate; }
    public void setCredTemplate(CredTemplate credTemplate) { this.credTemplate = credTemplate; }
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean getAutoSetName() { return autoSetName; }
    public void setAutoSetName(boolean autoSetName) { this.autoSetName = autoSetName; }
    public Date getEffective() { return effective; }
    public void setEffective(Date effective) { this.effective = effective; }
    public Date getExpires() { return expires; }
    public void setExpires(Date expires) { this.expires = expires; }
    public CardPin getCardPin() { return cardPin; }
    public void setCardPin(CardPin cardPin) { this.cardPin = cardPin; }
    public Set<CredPrivBinding> getPrivBindings() { return privBindings; }
    public Set<BioSample> getBioSamples() { return bioSamples; }
}
