package z9.drivers.zkteco.omni

import java.io.Serializable
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioTechnology
import z9.om.credholder.CredHolder
import z9.om.dev.DevPlatform
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

@NoObfuscate(
    reason = NoObfuscateReason.REFLECTION
)
class ZkOmniDriver : DriverBase() {

    /**
     * How biometrics are pushed to the device, chosen by the system property
     * `z9.zkomni.vlBioPushMode`.
     *
     *  - [VlBioPushMode.NEGOTIATED] - face/palm are pushed in the form the device reports it takes;
     *    biometrics the device cannot take are recorded as not sent.
     */
    enum class VlBioPushMode {
        BIOPHOTO_ONLY,
        BIODATA_ONLY,
        NEGOTIATED;
    }

    companion object {
        private val syncStateTrackerDevPlatform = DevPlatform.ZK_OMNI

        private var MULTI_CARD_USER_MODE_ENABLED = true

        /**
         * Read once when the class loads, so later changes to the property have no effect.
         */
        private var VL_BIO_PUSH_MODE: VlBioPushMode =
            vlBioPushModeFromProperty(System.getProperty("z9.zkomni.vlBioPushMode"))

        /**
         * Matching is trimmed and case-insensitive, so " Photo " gives BIOPHOTO_ONLY. Null or
         * blank gives NEGOTIATED, and unknown values warn and fall back to NEGOTIATED.
         */
        internal fun vlBioPushModeFromProperty(value: String?): VlBioPushMode = when (value?.trim()?.lowercase()) {
            "biophoto_only", "photo" -> VlBioPushMode.BIOPHOTO_ONLY
            "biodata_only", "data" -> VlBioPushMode.BIODATA_ONLY
            "negotiated", "hybrid", null, "" -> VlBioPushMode.NEGOTIATED
            else -> {
                logger.warn("ZkOmni: unrecognized z9.zkomni.vlBioPushMode '$value'. Falling back to NEGOTIATED hybrid. " +
                        "Valid values: BIOPHOTO_ONLY, BIODATA_ONLY, NEGOTIATED")
                VlBioPushMode.NEGOTIATED
            }
        }
    }

    // The first delete-user command is tracked under credSpec; each following command deletes
    // one biometric, in the order of bioDeletes.
    private fun addCredRevocationCommands(
        doorState: DoorState,
        commandBuilder: CommandBuilder,
        revocation: CredRevocation,
        credSpec: SyncUpdateSpec
    ) {
        val specsByCommandId = mutableMapOf<Int, SyncUpdateSpec>()
        if (revocation.perCardOnly) {
            // When perCardOnly is set, cardNoHex must be non-null or this throws. Only this one
            // command is tracked, and biometrics are left alone.
            val command = commandBuilder.update(MulCardUser(revocation.pin, revocation.cardNoHex!!, 1, 1, null, null, null))
            specsByCommandId[command.commandId] = credSpec
        } else {
            // Elements with no remote tag, or whose tag yields no biometric delete, are dropped
            // here. This keeps bioDeletes aligned one-to-one with the biometric commands
            // deleteUser builds from it.
            val bioDeletes = revocation.bioElements.mapNotNull { element ->
                PinRevocation.bioDeleteForRemoteTag(bioRemoteTagOf(element))?.let { element to it }
            }
            val commands = PinRevocation.deleteUser(
                commandBuilder,
                revocation.pin,
                MULTI_CARD_USER_MODE_ENABLED,
                bioDeletes.map { it.second }
            )
            // Command 0 and any command past the end of bioDeletes are tracked under credSpec.
            // Command i ≥ 1 maps to bioDeletes[i - 1], so with two biometric deletes, command 2
            // carries the second biometric's delete spec.
            commands.forEachIndexed { index, command ->
                val bioIndex = index - 1
                specsByCommandId[command.commandId] =
                    if (bioIndex in bioDeletes.indices) {
                        SyncUpdateSpec.buildDelete(BioSampleData::class.java, bioDeletes[bioIndex].first.objUnid)
                    } else {
                        credSpec
                    }
            }
        }
        // The map is filled locally and merged under the lock, so other holders of the lock see
        // all of this revocation's specs at once.
        synchronized(doorState.syncUpdateSpecsByCommandId) {
            doorState.syncUpdateSpecsByCommandId.putAll(specsByCommandId)
        }
    }

    private fun credOpensDoor(doorState: DoorState, cred: Cred): Boolean {
        if (doorState.syncStateTracker.passesFilters(cred) && !skipDueToFilter(doorState, cred)) {
            // Card numbers wider than 64 bits are never granted.
            val credNum = cred.cardPin?.credNum
            if (credNum != null && credNum.bitLength() > 64) {
                return false
            }
            return doorState.domain2ZkOmni.grantsDoorAccess(cred)
        }
        return false
    }

    private fun deviceUserOpensDoor(doorState: DoorState, cred: Cred): Boolean {
        if (!MULTI_CARD_USER_MODE_ENABLED) {
            return credOpensDoor(doorState, cred)
        }
        val credHolder = cred.credHolder ?: return false
        return credHolderOpensDoor(doorState, credHolder)
    }

    private fun credHolderOpensDoor(doorState: DoorState, credHolder: CredHolder, excludingCredUnid: Int? = null): Boolean {
        val creds = credHolder.creds.filter { it.unid != excludingCredUnid }
        // A holder with no remaining creds is judged on its own filters and access. Otherwise one
        // cred opening the door is enough.
        if (creds.isEmpty()) {
            return doorState.syncStateTracker.passesFilters(credHolder) && !skipDueToFilter(doorState, credHolder) &&
                    doorState.domain2ZkOmni.credHolderGrantsDoorAccess(credHolder)
        }
        return creds.any { credOpensDoor(doorState, it) }
    }

    private fun deviceUserAuthorized(doorState: DoorState, session: Session, pin: Int): Boolean {
        if (MULTI_CARD_USER_MODE_ENABLED) {
            // The pin is a CredHolder unid in multi-card mode and a Cred unid otherwise. A missing
            // row means not authorized.
            val holder = session.get(CredHolder::class.java, pin as Serializable) ?: return false
            return credHolderOpensDoor(doorState, holder)
        }
        val cred = session.get(Cred::class.java, pin as Serializable) ?: return false
        return credOpensDoor(doorState, cred)
    }

    /**
     * Elements whose remote tag yields no pin never match and are dropped.
     */
    private fun bioElementsForPin(doorState: DoorState, session: Session, pin: Int): List<SyncStateElement> =
        doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.BIO_SAMPLE_DATA)
            .filter { PinRevocation.pinOfBioRemoteTag(bioRemoteTagOf(it)) == pin }

    /**
     * remoteTag wins; remoteExtra is used only when remoteTag is null.
     */
    private fun bioRemoteTagOf(element: SyncStateElement): String? =
        element.remoteTag ?: element.remoteExtra

    // Tracks which pins this device already holds; opened on first use.
    private fun pushedPinsTracker(doorState: DoorState, session: Session): SyncStateTracker =
        doorState.pushedPinsTracker ?: SyncStateTracker(
            SyncDestinationType.DEV,
            "serialNumber:" + doorState.doorRef.externalId,
            doorState.accountUnid,
            syncStateTrackerDevPlatform,
            doorState.logPrefix
        ).also {
            it.open(session)
            doorState.pushedPinsTracker = it
        }

    private fun devicePinObjType(): SyncObjType =
        if (MULTI_CARD_USER_MODE_ENABLED) SyncObjType.CRED_HOLDER else SyncObjType.CRED

    private fun recordPushedPin(doorState: DoorState, session: Session, pin: Int) {
        val pushedPins = pushedPinsTracker(doorState, session)
        // A pin already recorded is left as is, with no transaction started and no write.
        if (pushedPins.getPrimarySyncStateElement(session, devicePinObjType(), pin) != null) {
            return
        }
        DbFacade.beginTransactionIfNotActive(session)
        pushedPins.execute(session, SyncUpdateSpec.buildUpdate(devicePinObjType(), pin, null, 0, null, null))
    }

    private fun skipBioWithoutDeviceAccess(doorState: DoorState, o: Any?): Boolean {
        val bioSampleData = o as? BioSampleData ?: return false
        val bioCred = bioSampleData.sample?.cred ?: return false
        // A biometric is kept only when its credential is valid and its device user opens this
        // door. Objects that are not BioSampleData, or have no credential, are never skipped.
        if (doorState.domain2ZkOmni.getCredValidity(bioCred) && deviceUserOpensDoor(doorState, bioCred)) {
            return false
        }
        if (logger.isDebugEnabled) {
            logger.debug("${doorState.logPrefix}skipBioWithoutDeviceAccess: BioSampleData ${bioSampleData.unid}" +
                    ": its credential is disabled or expired, or its device user has no access to this door")
        }
        return true
    }

    private fun addBioDeletesForInvalidCred(
        doorState: DoorState,
        session: Session,
        cred: Cred,
        taskElements: MutableList<ApiSyncTaskElement>
    ) {
        // A valid credential keeps its biometrics, so nothing is deleted.
        if (doorState.domain2ZkOmni.getCredValidity(cred)) {
            return
        }
        val bioSampleDataClass = BioSampleData::class.java
        for (bioSampleData in cred.bioSamples.mapNotNull { it.data }) {
            val element = doorState.syncStateTracker
                .getPrimarySyncStateElement(session, SyncObjType.BIO_SAMPLE_DATA, bioSampleData.unid) ?: continue
            // A biometric already recorded as not sent is settled first, then one sharing a device
            // row. A device delete is built only when neither settles it.
            if (!settleBioDeleteNotSent(doorState, session, element) &&
                !settleBioDeleteSharingDeviceRow(doorState, session, element)) {
                val taskElement = ApiSyncTaskElement(
                    element,
                    SyncObjType.BIO_SAMPLE_DATA,
                    bioSampleDataClass,
                    element.objUnid,
                    null,
                    SyncUpdateSpec.buildDelete(bioSampleDataClass, element.objUnid)
                )
                domain2ApiDelete(doorState, taskElement, session)
                // When no device delete can be built, nothing is queued or logged for this
                // element.
                if (taskElement.apiDelete == null) {
                    continue
                }
                logger.info("${doorState.logPrefix}addBioDeletesForInvalidCred: credential ${cred.unid}" +
                        " is disabled or expired; deleting biometric ${bioRemoteTagOf(element)} from the device")
                taskElements.add(taskElement)
            }
        }
    }

    // Another live BioSampleData of the same pin that maps to the same device row, if any.
    private fun liveBioSharingDeviceRow(doorState: DoorState, session: Session, element: SyncStateElement): BioSampleData? {
        val remoteTag = bioRemoteTagOf(element) ?: return null
        val pin = PinRevocation.pinOfBioRemoteTag(remoteTag) ?: return null
        // In multi-card mode the pin is a CredHolder unid and all its creds are scanned. Otherwise
        // the pin is a single Cred unid.
        val creds: Collection<Cred> = if (MULTI_CARD_USER_MODE_ENABLED) {
            val holder = session.get(CredHolder::class.java, pin as Serializable)
            holder?.creds ?: emptySet()
        } else {
            listOfNotNull(session.get(Cred::class.java, pin as Serializable))
        }
        return creds.asSequence()
            .flatMap { it.bioSamples.asSequence() }
            .mapNotNull { it.data }
            .firstOrNull {
                // The element's own BioSampleData is excluded. The other sample must pass the same
                // checks as a push and produce the identical remote tag.
                it.unid != element.objUnid &&
                        doorState.syncStateTracker.passesFilters(it) &&
                        !skipDueToFilter(doorState, it) &&
                        !skipBioWithoutDeviceAccess(doorState, it) &&
                        buildBioSampleDataRemoteTag(it) == remoteTag
            }
    }

    // Returns true when the biometric is held back or recorded as not sent instead of being pushed.
    private fun holdOrSettleHybridBio(
        doorState: DoorState,
        session: Session,
        o: Any?,
        taskElement: ApiSyncTaskElement
    ): Boolean {
        // Only NEGOTIATED mode holds or settles biometrics. The other modes always let the push
        // proceed.
        if (VL_BIO_PUSH_MODE != VlBioPushMode.NEGOTIATED) {
            return false
        }
        val bioSampleData = o as? BioSampleData ?: return false
        val bioSample = bioSampleData.sample ?: return false
        // Technologies other than face and palm are never held here.
        val zkType = when (bioSample.technology) {
            BioTechnology.FACE -> 9
            BioTechnology.PALM -> 10
            else -> return false
        }
        // A null or false capability flag holds the biometric without writing any sync state.
        if (doorState.multiBioCapabilitiesKnown != true) {
            if (logger.isDebugEnabled) {
                logger.debug("${doorState.logPrefix}holdOrSettleHybridBio: BioSampleData ${bioSampleData.unid}" +
                        ": holding until the device reports its biometric capabilities")
            }
            return true
        }
        // Template formats are sent only as TEMPLATE with a matching version. Every other format
        // counts as a photo and needs PHOTO delivery.
        val isTemplate = bioSample.format == BioFormat.FACE_ZK_ACCESS || bioSample.format == BioFormat.PALM_ZK_ACCESS
        val delivery = HybridBio.delivery(zkType, doorState.multiBioPhotoSupport, doorState.multiBioDataSupport)
        val sent = if (isTemplate) {
            delivery == HybridBio.Delivery.TEMPLATE &&
                    HybridBio.versionMatches(
                        doorState.multiBioVersion,
                        zkType,
                        bioSample.formatVersionMajor,
                        bioSample.formatVersionMinor
                    )
        } else {
            delivery == HybridBio.Delivery.PHOTO
        }
        if (sent) {
            return false
        }
        // Without a spec the biometric is still held back, but no not-sent state is written.
        val spec = taskElement.syncUpdateSpec ?: return true
        // settleBioDeleteNotSent compares against this exact marker, so both strings must stay
        // equal.
        spec.remoteTag = "BIO_NOT_SENT"
        logger.info("${doorState.logPrefix}holdOrSettleHybridBio: BioSampleData ${bioSampleData.unid}" +
                " (${bioSample.format}) is not the form this device takes (delivery=$delivery); recorded as not sent")
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(session, spec)
        return true
    }

    // A biometric recorded as not sent is deleted from the sync state without a device command.
    private fun settleBioDeleteNotSent(doorState: DoorState, session: Session, element: SyncStateElement): Boolean {
        if (element.remoteTag != "BIO_NOT_SENT") {
            return false
        }
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(session, SyncUpdateSpec.buildDelete(BioSampleData::class.java, element.objUnid))
        return true
    }
}
