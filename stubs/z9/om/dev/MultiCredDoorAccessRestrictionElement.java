// Stand-in for the host platform's element of a multi-cred restriction: one cred of a holder type.
package z9.om.dev;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;
import z9.om.credholder.CredHolderType;

@Embeddable
public class MultiCredDoorAccessRestrictionElement {
    @ManyToOne
    private CredHolderType credHolderType;

    public MultiCredDoorAccessRestrictionElement() {}
    public MultiCredDoorAccessRestrictionElement(CredHolderType credHolderType) { this.credHolderType = credHolderType; }

    public CredHolderType getCredHolderType() { return credHolderType; }
}
