package z9.drivers.zkteco.omni

import z9.om.sync.SyncStateElement

/**
 * What revoking a credential takes away on the device; carried as a task element's apiDelete.
 *
 * A whole-user revocation ([perCardOnly] false) deletes device user [pin] with the biometrics of
 * [bioElements]. A per-card one marks card [cardNoHex] of user [pin] lost and leaves the user;
 * [cardStillCarriedBy] names another credential that carries the same card and still opens the
 * door, and [keptByCredHolderGrant] says the user keeps access through its holder's own grant.
 */
data class CredRevocation(
    val pin: Int,
    val cardNoHex: String?,
    val perCardOnly: Boolean,
    val bioElements: List<SyncStateElement>,
    val cardStillCarriedBy: Int? = null,
    val keptByCredHolderGrant: Boolean = false,
)
