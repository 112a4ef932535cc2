// Stand-in for the host platform's anti-passback settings of a door.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.dev.ApbMethod;

@Embeddable
public class ApbConfig implements java.io.Serializable {
    @Enumerated(EnumType.STRING)
    private ApbMethod apbMethod;
    private Boolean apbTimed;
    private Integer apbTimedDuration;

    public ApbMethod getApbMethod() { return apbMethod; }
    public void setApbMethod(ApbMethod apbMethod) { this.apbMethod = apbMethod; }
    public Boolean getApbTimed() { return apbTimed; }
    public void setApbTimed(Boolean apbTimed) { this.apbTimed = apbTimed; }
    public Integer getApbTimedDuration() { return apbTimedDuration; }
    public void setApbTimedDuration(Integer apbTimedDuration) { this.apbTimedDuration = apbTimedDuration; }
}
