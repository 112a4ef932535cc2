// Stand-in for the host platform's cred holder (person) entity.
package z9.om.credholder;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.IntUnique;
import z9.om.cred.Cred;
import z9.om.cred.priv.CredHolderPrivBinding;

@Entity
public class CredHolder implements IntUnique, AccountLinked {
    @Id @GeneratedValue
    private Integer unid;
    @Version
    private int version;
    @ManyToOne
    private Account account;
    @ManyToOne
    private CredHolderType credHolderType;
    @OneToMany(mappedBy = "credHolder")
    private Set<Cred> creds = new LinkedHashSet<>();
    @OneToMany(mappedBy = "credHolder", cascade = CascadeType.ALL)
    private Set<CredHolderPrivBinding> privBindings = new LinkedHashSet<>();

    public Integer getUnid() { return unid; }
    public int getVersion() { return version; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public CredHolderType getCredHolderType() { return credHolderType; }
    public void setCredHolderType(CredHolderType credHolderType) { this.credHolderType = credHolderType; }
    public Set<Cred> getCreds() { return creds; }
    public Set<CredHolderPrivBinding> getPrivBindings() { return privBindings; }
}
