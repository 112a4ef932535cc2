// Stand-in for the host platform's binary (Wiegand-style) card data format entity; bit positions count from 0.
package z9.om.cred.dataformat.binary;

import javax.persistence.Entity;
import z9.om.cred.dataformat.DataFormat;

@Entity
public class BinaryFormat extends DataFormat {
    private Integer numBits;
    private Integer facilityStart;
    private Integer facilityLength;
    private Integer cardStart;
    private Integer cardLength;

    private static int v(Integer i) { return i == null ? 0 : i; }

    public int getNumBits() { return v(numBits); }
    public void setNumBits(int numBits) { this.numBits = numBits; }
    public int getFacilityStart() { return v(facilityStart); }
    public void setFacilityStart(int facilityStart) { this.facilityStart = facilityStart; }
    public int getFacilityLength() { return v(facilityLength); }
    public void setFacilityLength(int facilityLength) { this.facilityLength = facilityLength; }
    public int getCardStart() { return v(cardStart); }
    public void setCardStart(int cardStart) { this.cardStart = cardStart; }
    public int getCardLength() { return v(cardLength); }
    public void setCardLength(int cardLength) { this.cardLength = cardLength; }
}
