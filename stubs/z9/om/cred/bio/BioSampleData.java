// Stand-in for the host platform's biometric sample bytes entity.
package z9.om.cred.bio;

import java.util.Base64;
import javax.persistence.*;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.IntUnique;

@Entity
public class BioSampleData implements IntUnique, AccountLinked {
    @Id @GeneratedValue
    private Integer unid;
    @Version
    private int version;
    @OneToOne
    private BioSample sample;
    @Lob
    private byte[] bytes;
    private Integer bytesLen;
    @ManyToOne
    private Account account;

    protected BioSampleData() {}
    public BioSampleData(BioSample sample) { this.sample = sample; }

    public Integer getUnid() { return unid; }
    public int getVersion() { return version; }
    public BioSample getSample() { return sample; }
    public byte[] getBytes() { return bytes; }
    public void setBytes(byte[] bytes) { this.bytes = bytes; }
    public String getBytesBase64() { return bytes == null ? null : Base64.getEncoder().encodeToString(bytes); }
    public void setBytesBase64(String s) { this.bytes = s == null ? null : Base64.getMimeDecoder().decode(s); }
    public Integer getBytesLen() { return bytesLen; }
    public void setBytesLen(Integer bytesLen) { this.bytesLen = bytesLen; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
}
