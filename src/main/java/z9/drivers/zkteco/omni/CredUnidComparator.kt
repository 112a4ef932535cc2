/*
 * Orders Cred values by ascending unid through compareValues, which puts any null unid first.
 */
package z9.drivers.zkteco.omni

import z9.om.cred.Cred

class CredUnidComparator : Comparator<Cred> {
  override fun compare(a: Cred, b: Cred): Int =
    compareValues(a.unid, b.unid)
}
