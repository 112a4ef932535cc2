// Stand-in for the host platform's biometric sample entity.
package z9.om.cred.bio;

import java.util.Date;
import javax.persistence.*;
import z9.om.cred.Cred;

@Entity
public class BioSample {
    // Formats sent as biodata records (ISO face image, ISO finger image) and as templatev10.
    public static final BioFormat FORMAT_ACCUFACE_IMAGE = BioFormat.ISO_FACE;
    public static final BioFormat FORMAT_ACCUFACE_TEMPLATE = BioFormat.ISO_FIR;
    public static final BioFormat FORMAT_V10_TEMPLATE = BioFormat.FINGERPRINT_ZK_ACCESS;

    @Id @GeneratedValue
    private Integer unid;
    @ManyToOne
    private Cred cred;
    private int num;
    private boolean enabled;
    @Enumerated(EnumType.STRING)
    private BioTechnology technology;
    @Enumerated(EnumType.STRING)
    private BioAspect aspect;
    @Enumerated(EnumType.STRING)
    private BioFormat format;
    private Boolean duress;
    @Temporal(TemporalType.TIMESTAMP)
    private Date enrolled;
    private String enrolledBy;
    @Enumerated(EnumType.STRING)
    private BioSampleSource source;
    private Integer formatVersionMajor;
    private Integer formatVersionMinor;
    @OneToOne(mappedBy = "sample", cascade = CascadeType.ALL)
    private BioSampleData data;

    public Integer getUnid() { return unid; }
    public Cred getCred() { return cred; }
    public void setCred(Cred cred) { this.cred = cred; }
    public int getNum() { return num; }
    public void setNum(int num) { this.num = num; }
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public BioTechnology getTechnology() { return technology; }
    public void setTechnology(BioTechnology technology) { this.technology = technology; }
    public BioAspect getAspect() { return aspect; }
    public void setAspect(BioAspect aspect) { this.aspect = aspect; }
    public BioFormat getFormat() { return format; }
    public void setFormat(BioFormat format) { this.format = format; }
    public Boolean getDuress() { return duress; }
    public void setDuress(Boolean duress) { this.duress = duress; }
    public Date getEnrolled() { return enrolled; }
    public void setEnrolled(Date enrolled) { this.enrolled = enrolled; }
    public String getEnrolledBy() { return enrolledBy; }
    public void setEnrolledBy(String enrolledBy) { this.enrolledBy = enrolledBy; }
    public BioSampleSource getSource() { return source; }
    public void setSource(BioSampleSource source) { this.source = source; }
    public Integer getFormatVersionMajor() { return formatVersionMajor; }
    public void setFormatVersionMajor(Integer formatVersionMajor) { this.formatVersionMajor = formatVersionMajor; }
    public Integer getFormatVersionMinor() { return formatVersionMinor; }
    public void setFormatVersionMinor(Integer formatVersionMinor) { this.formatVersionMinor = formatVersionMinor; }
    public BioSampleData getData() { return data; }
    public void setData(BioSampleData data) { this.data = data; }
}
