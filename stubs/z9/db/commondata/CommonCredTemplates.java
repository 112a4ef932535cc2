// Stand-in for the host platform's factory of common cred templates.
package z9.db.commondata;

import z9.om.cred.CredTemplate;
import z9.om.cred.bio.BioFormat;

public final class CommonCredTemplates {
    private CommonCredTemplates() {}

    // A new, unsaved template tagged BIO_<template format>; the photo format has no field in this model.
    public static CredTemplate BIO(BioFormat templateFormat, BioFormat photoFormat) {
        CredTemplate t = new CredTemplate();
        t.setTag("BIO_" + templateFormat.name());
        return t;
    }
}
