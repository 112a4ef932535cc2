package z9.drivers.zkteco.omni

import io.javalin.http.Context
import java.util.Date
import z9.db.DbFacade
import z9.db.commondata.CommonCredTemplates
import z9.drivers.DriverBase
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.drivers.zkteco.omni.om.records.TemplateV10
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioSampleSource
import z9.om.cred.bio.BioTechnology
import z9.om.cred.priv.CredPrivBinding
import z9.om.credholder.CredHolder
import z9.om.dev.types.Door
import org.hibernate.Session

/**
 * Driver for ZKTeco Omni devices.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver() : DriverBase() {

    /**
     * Deserializer for converting device record lines to record objects.
     */
    private val recordDeserializer = RecordDeserializer()

    /**
     * When true, an incoming pin is read as a CredHolder unid; when false, as a Cred unid. It is
     * private, so only this class can change it.
     */
    companion object {
        // When enabled, a device pin is a CredHolder unid rather than a Cred unid
        private var MULTI_CARD_USER_MODE_ENABLED = true
    }

    /**
     * Look up the Cred that owns a biometric (bio) record coming in from the ZKTeco device.
     *
     * - In multi-card mode, "pin" is a [CredHolder] unid, not a [Cred] unid.
     * - If the holder has Creds matching the door's account, return the one with the lowest unid.
     * - If the holder has no Creds at all and a format pair is supplied via [credlessHolderBioFormats],
     *   find or create a bio Cred.
     *
     * Returns null with a warning log if the enrollment cannot be safely attributed.
     *
     * @param credlessHolderBioFormats optional Pair(templateFormat, nullablePhotoFormat)
     *   for the credless-holder path. When null, no bio Cred is created.
     */
    private fun lookupCredForBioPin(
        session: Session,
        pin: Int,
        doorState: DoorState,
        logPrefix: String,
        handlerName: String,
        credlessHolderBioFormats: Pair<BioFormat, BioFormat?>? = null,
    ): Cred? {
        if (MULTI_CARD_USER_MODE_ENABLED) {
            val credHolder = session.get(CredHolder::class.java, pin)
            if (credHolder == null) {
                logger.warn("$logPrefix$handlerName: no CredHolder found for pin=$pin (multi-card mode), skipping")
                return null
            }
            // A null accountRef on the door turns off account checks. Otherwise a holder with no
            // account counts as a mismatch, because a null unid never equals the door's unid.
            if (doorState.accountRef != null && credHolder.account?.unid != doorState.accountRef!!.unid) {
                logger.warn("$logPrefix$handlerName: CredHolder ${credHolder.unid} account mismatch, skipping")
                return null
            }
            // Only Creds in the door's account can receive the sample. A holder whose Creds are
            // all in other accounts falls through to the warning branch below.
            val credsMatching = credHolder.creds.filter { c ->
                (doorState.accountRef == null || c.account?.unid == doorState.accountRef!!.unid)
            }
            if (credsMatching.size >= 1) {
                // Picking the lowest unid sends repeated uploads for the same holder to the same
                // Cred. The `!!` cannot fail because the list is non-empty here.
                return credsMatching.minByOrNull { it.unid }!!
            } else if (credHolder.creds.isEmpty() && credlessHolderBioFormats != null) {
                // Credless holder path: find-or-create a bio Cred
                return findOrCreateBioCred(
                    session = session,
                    credHolder = credHolder,
                    sourceCardCred = null,
                    templateFormat = credlessHolderBioFormats.first,
                    photoFormat = credlessHolderBioFormats.second,
                    logPrefix = logPrefix
                )
            } else {
                // This is reached when the holder has Creds but none match the account, or has no
                // Creds and the caller passed no formats.
                logger.warn("$logPrefix$handlerName: CredHolder ${credHolder.unid} has no Creds to attach bio to, skipping")
                return null
            }
        } else {
            // In single-card mode the pin is the Cred unid itself, so there is no holder lookup
            // and no fallback that creates a bio Cred.
            val cred = session.get(Cred::class.java, pin)
            if (cred == null) {
                logger.warn("$logPrefix$handlerName: no Cred found for pin=$pin, skipping")
                return null
            }
            if (doorState.accountRef != null && cred.account?.unid != doorState.accountRef!!.unid) {
                logger.warn("$logPrefix$handlerName: Cred ${cred.unid} account mismatch, skipping")
                return null
            }
            return cred
        }
    }

    /**
     * Derive the Pair(templateFormat, photoFormat) for a credless-holder bio cred, based on
     * the biometric [technology].
     *
     * FACE → Pair(FACE_ZK_ACCESS, FACE_JPEG)
     * PALM → Pair(PALM_ZK_ACCESS, PALM_JPEG)
     * Others → null (no bio)
     */
    private fun credlessHolderBioFormats(technology: BioTechnology?): Pair<BioFormat, BioFormat>? =
        when (technology) {
            BioTechnology.FACE -> Pair(BioFormat.FACE_ZK_ACCESS, BioFormat.FACE_JPEG)
            BioTechnology.PALM -> Pair(BioFormat.PALM_ZK_ACCESS, BioFormat.PALM_JPEG)
            else -> null
        }

    /**
     * Derive the Pair(templateFormat, photoFormat) for a credless-holder bio enrollment
     * from the [enrolledFormat], via the matching biometric technology.
     *
     * Pairings:
     *   FACE_ZK_ACCESS  → same as FACE
     *   PALM_ZK_ACCESS  → same as PALM
     *   Other / null    → null
     */
    private fun credlessHolderBioFormats(enrolledFormat: BioFormat?): Pair<BioFormat, BioFormat>? =
        when (enrolledFormat) {
            BioFormat.FACE_ZK_ACCESS -> credlessHolderBioFormats(BioTechnology.FACE)
            BioFormat.PALM_ZK_ACCESS -> credlessHolderBioFormats(BioTechnology.PALM)
            else -> null
        }

    /**
     * Find or create a bio-attribute Cred for the given [credHolder] using the supplied
     * [templateFormat] / [photoFormat] pair.
     *
     * Behaviour:
     * 1. If a bio cred whose [CredTemplate.tag] equals "BIO_${templateFormat}" already exists on
     *    [credHolder], return it (idempotent).
     * 2. If no such CredTemplate exists, create it via [CommonCredTemplates.BIO].
     * 3. Create a new [Cred] with that template.
     * 4. If [sourceCardCred] is non-null, copy every [CredPrivBinding] from it onto the new cred.
     *
     * Bio creds are created with `autoSetName = true` for all formats.
     *
     * @param session hibernate session (caller manages transaction)
     * @param credHolder the holder to attach the bio cred to
     * @param sourceCardCred existing card Cred whose privBindings are copied (nullable)
     * @param templateFormat the primary BioFormat used to identify the bio cred (e.g. FACE_ZK_ACCESS)
     * @param photoFormat optional additional BioFormat
     * @param logPrefix log line prefix
     */
    private fun findOrCreateBioCred(
        session: Session,
        credHolder: CredHolder,
        sourceCardCred: Cred?,
        templateFormat: BioFormat,
        photoFormat: BioFormat?,
        logPrefix: String
    ): Cred {
        // 1. Check for existing bio cred (idempotent)
        val targetTag = "BIO_$templateFormat"
        // An existing bio Cred is matched by tag only, not by account. That keeps later calls in
        // the same session from creating a second one.
        val existingBioCred = credHolder.creds.firstOrNull { c -> c.credTemplate?.tag == targetTag }
        if (existingBioCred != null) {
            return existingBioCred
        }

        // 2. Find or create the target CredTemplate (idempotent)
        val account = sourceCardCred?.account ?: credHolder.account
        // The source card's account wins over the holder's. The template lookup is scoped to that
        // account when one is known, otherwise it searches by tag alone.
        var targetTemplate = if (account != null) {
            DbFacade.findByTagAndAccount(session, CredTemplate::class.java, targetTag, account.unid)
        } else {
            DbFacade.findByTag(session, CredTemplate::class.java, targetTag)
        }
        if (targetTemplate == null) {
            logger.info("${logPrefix}findOrCreateBioCred: creating $targetTag CredTemplate for account=${account?.unid} (lazy-seed)")
            targetTemplate = CommonCredTemplates.BIO(templateFormat, photoFormat)
            targetTemplate.account = account
            session.save(targetTemplate)
            // The new template is flushed before the Cred that references it is saved.
            session.flush()
        }

        // 3. Create the new bio Cred
        logger.info("${logPrefix}findOrCreateBioCred: creating new bio Cred for credHolder=${credHolder.unid} template=$targetTag")
        val bioCred = Cred()
        bioCred.credHolder = credHolder
        bioCred.account = account
        bioCred.credTemplate = targetTemplate
        bioCred.enabled = true
        bioCred.autoSetName = true

        // 4. Copy privBindings from source card cred
        if (sourceCardCred != null) {
            // Each copied binding points at the new Cred and keeps its privilege and validity
            // window. The source bindings are left attached to the source Cred.
            for (sourceBinding in sourceCardCred.privBindings) {
                val copyBinding = CredPrivBinding()
                copyBinding.cred = bioCred
                copyBinding.priv = sourceBinding.priv
                copyBinding.effective = sourceBinding.effective
                copyBinding.expires = sourceBinding.expires
                bioCred.privBindings.add(copyBinding)
            }
            logger.info("${logPrefix}findOrCreateBioCred: copied ${sourceCardCred.privBindings.size} privBindings from source card Cred ${sourceCardCred.unid}")
        }

        // Adding to the holder's collection lets step 1 find this Cred for later records from the
        // same request.
        credHolder.creds.add(bioCred)
        session.save(bioCred)
        session.flush()

        return bioCred
    }

    /**
     * Handle POST table=templatev10 requests from ZKTeco devices, which upload fingerprint
     * template records.
     *
     * For each parsed record:
     * 1. Look up the associated Cred by pin
     * 2. Create or update a BioSample with BioTechnology.FINGERPRINT and BioFormat.FINGERPRINT_ZK_ACCESS
     * 3. Map the zkteco fingerId to the appropriate BioAspect via BioAspectMapping
     * 4. Store the template as a BioSampleData
     * 5. Record the BioSampleData as synced with the device
     *
     * The response format is: templatev10=count (e.g., "templatev10=1")
     *
     * @param ctx The Javalin context for sending the response
     */
    private fun doHandlePostTableRequest_TemplateV10(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {
        logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10")

        // Every record below shares this transaction. A record that fails after flushing leaves
        // its earlier writes pending in it.
        DbFacade.beginTransactionIfNotActive(session)

        val requestBody = ctx.body()
        // Both LF and CRLF endings are accepted and blank lines are dropped. An empty body gives
        // the response "templatev10=0".
        val recordLines = requestBody.split(Regex("\r?\n")).filter { it.isNotBlank() }

        var processedCount = 0

        for (line in recordLines) {
            try {
                // Strip "templatev10 " or "templatev10\t" token prefix before parsing
                val strippedLine = when {
                    // The table token is matched case-insensitively with either a space or a tab
                    // after it. Lines without the token are parsed unchanged.
                    line.startsWith("templatev10 ", ignoreCase = true) -> line.substring("templatev10 ".length)
                    line.startsWith("templatev10\t", ignoreCase = true) -> line.substring("templatev10\t".length)
                    else -> line
                }

                val tmpl = recordDeserializer.deserialize(strippedLine, TemplateV10::class)

                logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: parsed template pin=${tmpl.pin} fingerId=${tmpl.fingerId} size=${tmpl.size}")

                // Validate required fields
                val pinVal = tmpl.pin
                if (pinVal == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no pin, skipping")
                    continue
                }

                val tmplTemplate = tmpl.template
                if (tmplTemplate == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no template data, skipping")
                    continue
                }

                // When MULTI_CARD_USER_MODE_ENABLED, pin = CredHolder.unid (not Cred.unid).
                // The holder's matching Cred with the lowest unid receives the bio sample.
                val cred = lookupCredForBioPin(
                    session, pinVal, doorState, logPrefix,
                    "doHandlePostTableRequest_TemplateV10",
                    credlessHolderBioFormats = Pair(BioFormat.FINGERPRINT_ZK_ACCESS, null)
                ) ?: continue

                val actualFingerId = tmpl.actualFingerId
                if (actualFingerId == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no fingerId, skipping")
                    continue
                }

                // Map fingerId to BioAspect
                val aspect = BioAspectMapping.fingerIdToAspect(actualFingerId)
                if (aspect == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: unknown fingerId=${actualFingerId}, skipping")
                    continue
                }

                // Check if a BioSample already exists for this Cred+aspect+format
                val existingSample = cred.bioSamples.find { s ->
                    s.aspect == aspect && s.format == BioFormat.FINGERPRINT_ZK_ACCESS
                }

                val bioSample: BioSample
                val isNewSample: Boolean
                if (existingSample != null) {
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: updating existing BioSample unid=${existingSample.unid} for cred=${cred.unid} aspect=$aspect")
                    bioSample = existingSample
                    isNewSample = false
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: creating new BioSample for cred=${cred.unid} aspect=$aspect")
                    bioSample = BioSample()
                    bioSample.cred = cred
                    isNewSample = true
                }

                // These fields are rewritten for existing samples too. The enrolled date and
                // enrolledBy therefore reflect the latest upload. A valid value of 0 disables the
                // sample and any other value enables it.
                bioSample.num = 0
                bioSample.enabled = tmpl.valid != 0
                bioSample.technology = BioTechnology.FINGERPRINT
                bioSample.aspect = aspect
                bioSample.format = BioFormat.FINGERPRINT_ZK_ACCESS
                bioSample.duress = tmpl.isDuress
                bioSample.enrolled = Date()
                // A door with no name is identified by its unid, e.g. "ZK Omni 42".
                val doorName = door.name ?: door.unid
                bioSample.enrolledBy = "ZK Omni $doorName"
                bioSample.source = BioSampleSource.UNSPECIFIED
                // Version 10.0 matches the templatev10 table this handler serves.
                bioSample.formatVersionMajor = 10
                bioSample.formatVersionMinor = 0

                // A new sample is saved and flushed before its BioSampleData is built from it. An
                // existing sample is saved further down by saveOrUpdate.
                if (isNewSample) {
                    cred.bioSamples.add(bioSample)
                    session.save(bioSample)
                    session.flush()
                }

                // Store the template as a BioSampleData
                val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
                bioSampleData.bytesBase64 = tmplTemplate
                bioSampleData.bytesLen = bioSampleData.bytes?.size
                bioSampleData.account = cred.account
                bioSample.data = bioSampleData

                session.saveOrUpdate(bioSample)
                session.flush()

                // Mark BioSampleData as synced using SyncUpdateSpec pathway
                // Template came FROM device, already exists there, so we don't re-push
                // But we update sync state to track that we received it
                val remoteTag = buildBioSampleDataRemoteTag(bioSampleData)
                // With no remote tag, no sync state is recorded, but the record still counts as
                // processed.
                if (remoteTag != null) {
                    val syncSpec = SyncUpdateSpec.buildUpdate(
                        bioSampleData,
                        remoteTag,
                        null
                    )
                    doorState.syncStateTracker.execute(session, syncSpec)
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: marked BioSampleData as synced with remoteTag=$remoteTag")
                }

                // Skipped and failed records are not counted, so the reply can be smaller than the
                // number of lines sent.
                processedCount++
                logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: saved BioSample unid=${bioSample.unid} for cred=${cred.unid}")

            } catch (e: Exception) {
                // A failure is logged and the loop moves on to the next record instead of aborting
                // the request.
                logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: failed to process record: $e", e)
            }
        }

        // Respond with count
        val result = "templatev10=$processedCount"
        logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: $result")
        // The status is always 200, even when some or all records were skipped or failed.
        ctx.status(200).result(result)
    }

}
