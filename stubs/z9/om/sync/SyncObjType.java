// Stand-in for the host platform's kind of synced domain object.
package z9.om.sync;

import z9.om.cred.Cred;
import z9.om.cred.bio.BioSampleData;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.priv.Priv;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.sched.Hol;
import z9.om.sched.HolType;
import z9.om.sched.Sched;

public enum SyncObjType {
    DATA_LAYOUT(DataLayout.class), DATA_FORMAT(DataFormat.class), HOL_TYPE(HolType.class), HOL(Hol.class),
    SCHED(Sched.class), PRIV(Priv.class), CRED_HOLDER(CredHolder.class), CRED(Cred.class),
    BIO_SAMPLE_DATA(BioSampleData.class), DEV(Dev.class);

    private final Class<?> domainClass;

    SyncObjType(Class<?> domainClass) { this.domainClass = domainClass; }

    public Class<?> getDomainClass() { return domainClass; }

    // Subclasses (BinaryFormat, Door, Hibernate proxies) map to their domain class's type.
    public static SyncObjType forClass(Class<?> c) {
        for (SyncObjType t : values())
            if (t.domainClass.isAssignableFrom(c)) return t;
        throw new IllegalArgumentException("Not a synced class: " + c.getName());
    }
}
