package z9.drivers.zkteco.omni

import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.sync.SyncUpdateSpec
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.IntUnique
import z9.om.cred.Cred
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase()
{
    companion object
    {
        /**
         * When `true`, credentials are pushed as cards of their holder's device user (the PIN is
         * the credHolder unid); when `false`, each credential is its own device user (the PIN is
         * the credential unid).
         */
        private var MULTI_CARD_USER_MODE_ENABLED = true
    }

    /**
     * True when some tracked credential element's remote tag names device user [pin].
     */
    private fun credElementTracksPin(doorState: DoorState, session: Session, pin: Int): Boolean =
        doorState.syncStateTracker.getSyncStateElements_AllForType(
            session, SyncObjType.CRED).any { element ->
            val (taggedPin, _) = parseMulCardCredRemoteTag(element.remoteTag) ?: return@any false
            taggedPin == pin
        }

    /**
     * Privileges changed: queue an update for each one that still exists and passes the filters,
     * a delete for the rest, and rewind every credential and credential-less credHolder the
     * changed privileges reach, directly or through a role, so they are pushed again.
     */
    internal fun applyPrivChanges(
        doorState: DoorState,
        session: Session,
        elements: List<SyncStateElement>,
    )
    {
        DbFacade.beginTransactionIfNotActive(session)
        val tracker = doorState.syncStateTracker

        val updateSpecs = mutableListOf<SyncUpdateSpec>()
        val changedPrivUnids = HashSet<Int>()
        for (element in elements) {
            // Read past the cache so a deleted privilege shows as null and is queued as a delete.
            val pojo = DbFacade.getNoCache(session, Priv::class.java, element.objUnid) as Priv?
            if (pojo == null || !tracker.passesFilters(pojo)) {
                updateSpecs.add(SyncUpdateSpec.buildDelete(Priv::class.java, element.objUnid))
                continue
            }
            // Only privileges that still exist and pass the filters have their bindings followed;
            // deleted or filtered ones just get a delete.
            changedPrivUnids.add(pojo.unid)
            updateSpecs.add(SyncUpdateSpec.buildUpdate(pojo, null, null))
        }

        if (changedPrivUnids.isNotEmpty()) {
            // The changed privileges plus the roles that carry them
            val privUnidsToCheck = changedPrivUnids +
                    unidsReachedByPrivs(session, "select b.role.unid from RolePrivBinding b where b.priv.unid in (:privUnids)",
                        changedPrivUnids)
            // Credentials bound directly plus those reached through their holder; the sum is a
            // set, so a credential reached both ways is rewound once.
            val credUnidsToPush =
                unidsReachedByPrivs(session, "select b.cred.unid from CredPrivBinding b where b.priv.unid in (:privUnids)",
                    privUnidsToCheck) +
                unidsReachedByPrivs(session,
                        "select c.unid from CredHolderPrivBinding b join b.credHolder h join h.creds c where b.priv.unid in (:privUnids)",
                        privUnidsToCheck)
            // A holder with no credentials is pushed through its own element, so it is rewound as
            // a CRED_HOLDER.
            val credlessHolderUnids = unidsReachedByPrivs(session,
                    "select h.unid from CredHolderPrivBinding b join b.credHolder h where b.priv.unid in (:privUnids) and h.creds is empty",
                    privUnidsToCheck)

            var rewound = 0
            val elementsToRewind =
                tracker.getPrimarySyncStateElements(session, SyncObjType.CRED_HOLDER, credlessHolderUnids) +
                tracker.getPrimarySyncStateElements(session, SyncObjType.CRED, credUnidsToPush)
            for (element in elementsToRewind) {
                // -1 marks an element as rewound. Elements already at -1 are skipped, so they are
                // neither updated again nor counted.
                if (element.objVersion == -1) continue
                element.objVersion = -1
                session.update(element)
                rewound++
            }
            if (rewound > 0)
            { logger.info(
                "${doorState.logPrefix}applyPrivChanges: ${changedPrivUnids.size} priv(s) " +
                "changed $changedPrivUnids; re-pushing the $rewound credential(s) and " +
                "credential-less credHolder(s) they reach")
            }
        }

        // The rewinds are made in the same transaction before the specs run.
        tracker.execute(session, updateSpecs)
    }

    /**
     * Runs [hql], which takes its privilege unids as the `privUnids` parameter, over [privUnids]
     * in chunks of 500 and collects the non-null unids it selects.
     */
    private fun unidsReachedByPrivs(session: Session, hql: String, privUnids: Collection<Int>): Set<Int>
    {
        val result = HashSet<Int>()
        // Keeps each IN list at 500 unids at most; 1200 unids run as 3 queries of 500, 500 and
        // 200. The set merges rows repeated across chunks.
        for (privUnidsChunk in privUnids.chunked(500)) {
            @Suppress("UNCHECKED_CAST")
            val rows = session.createQuery(hql).setParameterList("privUnids", privUnidsChunk).list() as List<Int?>
            for (k in rows)
                if (k != null) result.add(k)
        }
        return result
    }

    /**
     * A DataLayout changed: rewind every data format element so it is re-evaluated, then queue
     * the layout's update, or its delete when [oRaw] is null or filtered out.
     */
    private fun applyDataLayoutChange(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        oRaw: Any?,
    )
    {
        DbFacade.beginTransactionIfNotActive(session)

        // Rewind every DATA_FORMAT element so it is re-evaluated against the changed layout
        var rewound = 0
        // Every data format is rewound, not only those of this layout.
        for (dfElement in doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.DATA_FORMAT)) {
            if (dfElement.objVersion == -1) continue
            dfElement.objVersion = -1
            session.update(dfElement)
            rewound++
        }
        if (rewound > 0)
            logger.info("${doorState.logPrefix}applyDataLayoutChange: DataLayout " +
                    "unid=${element.objUnid} changed; re-evaluating $rewound data format(s)")

        // The update takes the filtered object itself; the delete needs only the element's unid.
        if (oRaw != null && doorState.syncStateTracker.passesFilters(oRaw))
        { doorState.syncStateTracker.execute(session,
            SyncUpdateSpec.buildUpdate(oRaw as IntUnique, null, null)) }
        else
        { doorState.syncStateTracker.execute(session,
            SyncUpdateSpec.buildDelete(DataLayout::class.java, element.objUnid)) }
    }


    /**
     * This credential no longer opens this door. Works out what to take away on the device and
     * queues it as a delete task, or just applies [spec] when there is nothing to send.
     */
    private fun addCredRevocation(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        pojoClass: Class<Any>,
        cred: Cred?,
        spec: SyncUpdateSpec,
        revokedPinsThisBatch: MutableSet<Int>,
        taskElements: MutableList<ApiSyncTaskElement>,
    )
    {
        // An element without a unid gets nothing: no task, and its spec is not applied.
        if (element.unid == null)
        { return }

        // A whole device user is revoked only once per batch; a credential already tagged
        // REVOKED has nothing left to send.
        val taggedAlreadyRevoked = (element.remoteTag == "REVOKED")
        val revocation = if (taggedAlreadyRevoked) null
                         else buildCredRevocation(doorState, session, element, cred)
        // Short-circuit: a per-card revocation never claims its PIN, while a whole-user revocation
        // claims it only the first time in this batch. A later whole-user revocation of the same
        // PIN falls through and only applies its spec.
        if (revocation != null && (revocation.perCardOnly ||
                                   revokedPinsThisBatch.add(revocation.pin)))
        {
            // A per-card revocation without the holder-grant flag leaves the credHolder element as
            // it is.
            if (revocation.keptByCredHolderGrant)
            {
                setCredHolderElementPushedHere(doorState, session, revocation.pin, true)
            }
            else if (!revocation.perCardOnly)
            {
                setCredHolderElementPushedHere(doorState, session, revocation.pin, false)
            }

            // The user keeps access, so its row is rewound to get its PIN recomputed.
            if (revocation.perCardOnly && (cred == null || DbFacade.getPin(cred) != null))
            { rewindDeviceUserRow(doorState, session, revocation.pin, element.objUnid) }

            // Per-card with no card number: there is nothing to mark lost on the device.
            if (revocation.perCardOnly && revocation.cardNoHex == null)
            {
                // No card to take away and the user keeps access through another credential
                logger.info("${doorState.logPrefix}addCredRevocation: credential " +
                        "${element.objUnid} no longer opens this door, but it carries no card and " +
                        "device user ${revocation.pin} keeps access through another " +
                        "credential; nothing to send")
                DbFacade.beginTransactionIfNotActive(session)
                doorState.syncStateTracker.execute(session, spec)
                return
            }

            // Set only for per-card revocations, when another credential of the user still carries
            // this card.
            if (revocation.cardStillCarriedBy != null)
            {
                // Another credential of the user carries the same card and still opens this door
                logger.info("${doorState.logPrefix}addCredRevocation: credential " +
                        "${element.objUnid} no longer opens this door, but card " +
                        "${revocation.cardNoHex} of device user ${revocation.pin} is " +
                        "also carried by credential ${revocation.cardStillCarriedBy}, which does; " +
                        "leaving the card as it is")
                DbFacade.beginTransactionIfNotActive(session)
                doorState.syncStateTracker.execute(session, spec)
                return
            }

            if (revocation.perCardOnly)
            { logger.info("${doorState.logPrefix}addCredRevocation: credential " +
                    "${element.objUnid} no longer opens this door; marking card " +
                    "${revocation.cardNoHex} of device user ${revocation.pin} lost") }
            else
            { logger.info("${doorState.logPrefix}addCredRevocation: credential " +
                    "${element.objUnid} no longer opens this door; deleting device user " +
                    "${revocation.pin} and ${revocation.bioElements.size} biometric(s)") }

            val ate = ApiSyncTaskElement(element, SyncObjType.CRED, pojoClass,
                                         element.objUnid, cred, spec)
            // The task element carries the revocation, so the device delete is sent as part of the
            // task rather than here.
            ate.apiDelete = revocation
            taskElements.add(ate)
            return
        }

        // Only a failed lookup warns. A REVOKED tag, or a PIN already revoked in this batch,
        // reaches the spec below silently.
        if (revocation == null && !taggedAlreadyRevoked)
        {
            logger.warn(doorState.logPrefix +
                "addCredRevocation: cannot tell which device user credential ${element.objUnid} " +
                "was pushed as (remoteTag=${element.remoteTag}); a door resync reconciles the " +
                "device user table")
        }

        // Nothing to send to the device; just apply the spec
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(session, spec)
    }

    /**
     * Rewinds the sync elements that push device user [deviceUserPin] so its PIN is recomputed:
     * the credHolder's own element when it has no other credential, otherwise the elements of
     * its other credentials that are not tagged REVOKED.
     */
    private fun rewindDeviceUserRow(doorState: DoorState, session: Session,
                                    deviceUserPin: Int, revokedCredUnid: Int)
    {
        // deviceUserPin is read as a credHolder unid. When no such holder exists, nothing is
        // rewound.
        val credHolder = session.get(CredHolder::class.java, deviceUserPin) as CredHolder?
            ?: return
        val remainingCreds = credHolder.creds.filter { it.unid != revokedCredUnid }
        val primaryElements =
            if (remainingCreds.isEmpty()) {
                // The holder has no other credential: rewind its own element
                listOfNotNull(doorState.syncStateTracker.getPrimarySyncStateElement(
                    session, SyncObjType.CRED_HOLDER, deviceUserPin))
            } else {
                // Credentials tagged REVOKED are left out, so a revoked card is not pushed back.
                remainingCreds
                    .mapNotNull { doorState.syncStateTracker.getPrimarySyncStateElement(
                        session, SyncObjType.CRED, it.unid) }
                    .filter { it.remoteTag != "REVOKED" }
            }
        DbFacade.beginTransactionIfNotActive(session)
        var rewound = 0
        for (element in primaryElements) {
            if (element.objVersion == -1) continue
            element.objVersion = -1
            session.update(element)
            rewound++
        }
        if (rewound > 0)
            logger.info("${doorState.logPrefix}rewindDeviceUserRow: credential " +
                    "$revokedCredUnid no longer opens this door; re-pushing device user " +
                    "$deviceUserPin so its PIN is recomputed")
    }

    /**
     * Works out what revoking [element]'s credential takes away on the device, or null when the
     * device user it was pushed as cannot be told.
     */
    private fun buildCredRevocation(
        doorState: DoorState,
        session: Session,
        element: SyncStateElement,
        cred: Cred?,
    ): CredRevocation?
    {
        // Here the PIN is the credential unid, so no other credential shares the device user.
        if (!MULTI_CARD_USER_MODE_ENABLED)
        { // The credential is its own device user: delete the whole user with its biometrics
          return CredRevocation(element.objUnid, null, false,
              bioElementsForPin(doorState, session, element.objUnid)) }

        // The device user and card come from the remote tag, or else from the credential itself
        val (deviceUserPin, cardNoHex) =
            parseMulCardCredRemoteTag(element.remoteTag).let {
                // The remote tag wins. The fallback PIN is the credHolder unid and the card is
                // credNum in lowercase hex (credNum 255 gives "ff"), or null without a cardPin.
                if (it != null) it
                else {
                    // No credential or no holder leaves the device user unknown; the caller logs a
                    // warning for the null.
                    val holderUnid = cred?.credHolder?.unid ?: return null
                    holderUnid to cred?.cardPin?.credNum?.toString(16)
                }
            }

        // The holder is looked up by the PIN, which in this mode is its unid. A missing holder, or
        // one that no longer opens the door, falls through to deleting the whole user.
        val holder = session.get(CredHolder::class.java, deviceUserPin) as CredHolder?
        if (holder != null && credHolderOpensDoor(doorState, holder, element.objUnid))
        {
            // The user keeps access, so only this credential's card is taken away
            val keptByCredHolderGrant = holder.creds.none { it.unid == element.objUnid }
            // Whether the revoked credential is absent from the holder's creds is carried along;
            // the caller marks the credHolder element as pushed here when it is.
            if (cardNoHex == null)
            { return CredRevocation(deviceUserPin, null, true, emptyList(),
                                    keptByCredHolderGrant = keptByCredHolderGrant) }

            // The card numbers are compared ignoring case. The other credential must be valid and
            // open the door itself to keep the card on the device.
            val surviving = holder.creds.firstOrNull {
                it.unid != element.objUnid &&
                it.cardPin?.credNum?.toString(16).equals(cardNoHex, ignoreCase=true) &&
                doorState.domain2ZkOmni.getCredValidity(it) && credOpensDoor(doorState, it) }
            return CredRevocation(deviceUserPin, cardNoHex, true, emptyList(),
                                  surviving?.unid, keptByCredHolderGrant)
        }

        // Nothing else keeps the user: delete it with its biometrics
        return CredRevocation(deviceUserPin, null, false,
            bioElementsForPin(doorState, session, deviceUserPin))
    }

}
