// Stand-in for the host platform's door mode: a static state, or the credentials that open the door.
package z9.om.dev.types;

import javax.persistence.Embeddable;

@Embeddable
public class DoorMode implements java.io.Serializable {
    private Boolean staticLocked;
    private Boolean staticUnlocked;
    private Boolean cardOnly;
    private Boolean bioOnly;
    private Boolean uniquePin;
    private Boolean cardAndPin;
    private Boolean cardAndBio;
    private Boolean firstCredUnlock;

    public boolean isStaticLocked() { return Boolean.TRUE.equals(staticLocked); }
    public void setStaticLocked(boolean v) { staticLocked = v; }
    public boolean isStaticUnlocked() { return Boolean.TRUE.equals(staticUnlocked); }
    public void setStaticUnlocked(boolean v) { staticUnlocked = v; }
    public boolean isCardOnly() { return Boolean.TRUE.equals(cardOnly); }
    public void setCardOnly(boolean v) { cardOnly = v; }
    public boolean isBioOnly() { return Boolean.TRUE.equals(bioOnly); }
    public void setBioOnly(boolean v) { bioOnly = v; }
    public boolean isUniquePin() { return Boolean.TRUE.equals(uniquePin); }
    public void setUniquePin(boolean v) { uniquePin = v; }
    public boolean isCardAndPin() { return Boolean.TRUE.equals(cardAndPin); }
    public void setCardAndPin(boolean v) { cardAndPin = v; }
    public boolean isCardAndBio() { return Boolean.TRUE.equals(cardAndBio); }
    public void setCardAndBio(boolean v) { cardAndBio = v; }
    public Boolean getFirstCredUnlock() { return firstCredUnlock; }
    public void setFirstCredUnlock(Boolean v) { firstCredUnlock = v; }

    // No flag set: the mode asks for nothing.
    public boolean isEmpty() {
        return !isStaticLocked() && !isStaticUnlocked() && !isCardOnly() && !isBioOnly() && !isUniquePin()
                && !isCardAndPin() && !isCardAndBio() && !Boolean.TRUE.equals(firstCredUnlock);
    }

    private boolean[] flags() {
        return new boolean[] {isStaticLocked(), isStaticUnlocked(), isCardOnly(), isBioOnly(), isUniquePin(),
                isCardAndPin(), isCardAndBio(), Boolean.TRUE.equals(firstCredUnlock)};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DoorMode && java.util.Arrays.equals(flags(), ((DoorMode) o).flags());
    }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(flags()); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DoorMode[");
        String[] names = {"staticLocked", "staticUnlocked", "cardOnly", "bioOnly", "uniquePin", "cardAndPin", "cardAndBio", "firstCredUnlock"};
        boolean[] f = flags();
        for (int i = 0; i < f.length; i++) if (f[i]) sb.append(sb.length() > 9 ? "," : "").append(names[i]);
        return sb.append(']').toString();
    }
}
