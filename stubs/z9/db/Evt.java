// Stand-in for the host platform's stored event.
package z9.db;

import java.util.Date;
import javax.persistence.*;
import z9.om.evt.EvtCode;

@Entity
@Table(name = "evt")
public class Evt {
    @Id @GeneratedValue
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private EvtCode code;
    private Integer devUnid;
    private String devExternalId;
    private Integer accountUnid;
    private Integer partitionUnid;
    @Column(length = 4000)
    private String data;
    @Temporal(TemporalType.TIMESTAMP)
    private Date time;

    protected Evt() {}

    public Evt(EvtCode code, Integer devUnid, String devExternalId, Integer accountUnid, Integer partitionUnid,
               String data, Date time) {
        this.code = code;
        this.devUnid = devUnid;
        this.devExternalId = devExternalId;
        this.accountUnid = accountUnid;
        this.partitionUnid = partitionUnid;
        this.data = data;
        this.time = time;
    }

    public EvtCode getCode() { return code; }
    public Integer getDevUnid() { return devUnid; }
    public String getDevExternalId() { return devExternalId; }
    public Integer getAccountUnid() { return accountUnid; }
    public String getData() { return data; }
    public Date getTime() { return time; }

    @Override
    public String toString() {
        return "Evt[unid=" + unid + " code=" + code + " dev=" + devUnid + "/" + devExternalId + " data=" + data + " time=" + time + "]";
    }
}
