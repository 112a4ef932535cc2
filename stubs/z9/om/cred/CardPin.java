// Stand-in for the host platform's card number and PIN of a cred.
package z9.om.cred;

import java.math.BigInteger;
import javax.persistence.Embeddable;

@Embeddable
public class CardPin implements java.io.Serializable {
    private BigInteger credNum;
    private String pin;

    public CardPin() {}
    public CardPin(BigInteger credNum) { this.credNum = credNum; }

    public BigInteger getCredNum() { return credNum; }
    public String getPin() { return pin; }
    public void setPin(String pin) { this.pin = pin; }
}
