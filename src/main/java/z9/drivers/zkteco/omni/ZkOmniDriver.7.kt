package z9.drivers.zkteco.omni

import io.javalin.http.Context
import java.util.Date
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.BioPhoto
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioSampleSource
import z9.om.cred.bio.BioTechnology
import z9.om.dev.types.Door

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    /**
     * Controls how face and palm biometrics are exchanged with VL-capable ZK devices.
     */
    enum class VlBioPushMode {
        /** Face and palm biometrics via the biophoto table. */
        BIOPHOTO_ONLY,
        /** Face and palm biometrics via the biodata table; inbound face/palm biophotos are skipped. */
        BIODATA_ONLY,
        /** Chosen between biophoto and biodata. */
        NEGOTIATED;
    }

    private val recordDeserializer = RecordDeserializer()

    private fun doHandlePostTableRequest_BioPhoto(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        // Parse incoming biophoto records
        logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto")
        // The transaction is not committed in this method.
        DbFacade.beginTransactionIfNotActive(session)

        val postData = ctx.body()
        // Handles both CRLF and LF bodies. Blank lines are dropped, so an empty body replies
        // "biophoto=0".
        val lines = postData.split(Regex("\r?\n")).filter { it.isNotBlank() }

        var processedCount = 0

        for (line in lines) {
            var recordLine = line
            // The prefix is matched case-insensitively and only when followed by a space or tab.
            // Any other line is passed to the deserializer unchanged.
            if (recordLine.startsWith("biophoto ", ignoreCase = true)) {
                recordLine = recordLine.substring("biophoto ".length)
            } else if (recordLine.startsWith("biophoto\t", ignoreCase = true)) {
                recordLine = recordLine.substring("biophoto\t".length)
            }

            // Each record has its own try, so a malformed line is logged and skipped without
            // aborting the rest of the batch, and it is not counted.
            try {
                val biophoto = recordDeserializer.deserialize(recordLine, BioPhoto::class)
                logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: parsed biophoto pin=${biophoto.pin} type=${biophoto.type} size=${biophoto.size}")

                if (biophoto.pin == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: biophoto has no pin, skipping")
                    continue
                }

                if (biophoto.content == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: biophoto has no content, skipping")
                    continue
                }

                // Map ZK bio type to our BioTechnology enum
                val (technology, format, aspect) = when (biophoto.type) {
                    // Types 9 and 0 both map to face JPEG.
                    9, 0 -> Triple(
                        BioTechnology.FACE, BioFormat.FACE_JPEG, BioAspect.FACE_PRIMARY
                    )
                    2 -> Triple(
                        BioTechnology.FACE_NEAR_INFRARED, BioFormat.FACE_ZK_ACCESS_NIR, BioAspect.FACE_PRIMARY
                    )
                    3 -> Triple(
                        BioTechnology.VOICE, BioFormat.VOICE_ZK_ACCESS, BioAspect.VOICE_PRIMARY
                    )
                    4 -> Triple(
                        BioTechnology.IRIS, BioFormat.IRIS_ZK_ACCESS, BioAspect.IRIS_RIGHT
                    )
                    5 -> Triple(
                        BioTechnology.RETINA, BioFormat.RETINA_ZK_ACCESS, BioAspect.RETINA_RIGHT
                    )
                    // Types 6, 8 and 10 share PALM_JPEG and PALM_RIGHT, so for one cred they
                    // resolve to the same existing sample below.
                    6 -> Triple(
                        BioTechnology.PALM_PRINT, BioFormat.PALM_JPEG, BioAspect.PALM_RIGHT
                    )
                    8 -> Triple(
                        BioTechnology.PALM_VEIN, BioFormat.PALM_JPEG, BioAspect.PALM_RIGHT
                    )
                    10 -> Triple(
                        BioTechnology.PALM, BioFormat.PALM_JPEG, BioAspect.PALM_RIGHT
                    )
                    7 -> Triple(
                            BioTechnology.FINGER_VEIN, BioFormat.FINGER_VEIN_ZK_ACCESS, BioAspect.FINGER_VEIN_INDEX_RIGHT
                    )
                    else -> {
                        logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: unsupported biophoto type=${biophoto.type}, skipping")
                        continue
                    }
                }

                // When VL_BIO_PUSH_MODE is BIODATA_ONLY, face and palm biophotos
                // are counted but not stored.
                if ((technology == BioTechnology.FACE || technology == BioTechnology.PALM)
                        && VL_BIO_PUSH_MODE == VlBioPushMode.BIODATA_ONLY) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: skipping VL ${technology} biophoto inbound (VL_BIO_PUSH_MODE=BIODATA_ONLY)")
                    // Counted although not stored, so the reply total includes these records.
                    // Records skipped for a missing pin or content, an unknown type or no cred are
                    // not counted.
                    processedCount++
                    continue
                }

                val pin = biophoto.pin!! // Has already been verified not-null at this point.
                val baseCred = lookupCredForBioPin(session, pin, doorState, logPrefix, "doHandlePostTableRequest_BioPhoto", credlessHolderBioFormats(technology))

                // With no matching cred the record is dropped and not counted.
                if (baseCred == null)
                    continue

                // In multi-card-user mode, face and palm samples are stored on a
                // separate biometric cred of the cred holder. Without a cred holder,
                // or if no such cred can be provided, the base cred is used.
                val cred = when {
                    // The holder's biometric cred is used only in multi-card-user mode. It falls
                    // back to baseCred when there is no holder or findOrCreateBioCred returns
                    // null.
                    technology == BioTechnology.FACE && MULTI_CARD_USER_MODE_ENABLED -> {
                        val holder = baseCred.credHolder
                        if (holder != null) {
                            findOrCreateBioCred(session, holder, baseCred, BioFormat.FACE_ZK_ACCESS, BioFormat.FACE_JPEG, logPrefix)
                                ?: baseCred  // biometric cred couldn't be provided
                        } else baseCred
                    }
                    technology == BioTechnology.PALM && MULTI_CARD_USER_MODE_ENABLED -> {
                        val holder = baseCred.credHolder
                        if (holder != null) {
                            findOrCreateBioCred(session, holder, baseCred, BioFormat.PALM_ZK_ACCESS, BioFormat.PALM_JPEG, logPrefix)
                                ?: baseCred
                        } else baseCred
                    }
                    else -> baseCred
                }

                // Find existing BioSample for this cred + aspect + format, or create new
                val existingSample = cred.bioSamples.firstOrNull { sample ->
                    sample.aspect == aspect && sample.format == format
                }

                // A sample is matched on aspect and format only, so a repeat push for the same
                // cred overwrites it rather than adding another.
                val isNew = existingSample == null
                val bioSample = existingSample ?: BioSample().apply {
                    this.cred = cred
                }

                if (isNew) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: creating new BioSample for cred=${cred.unid}")
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: updating existing BioSample unid=${bioSample.unid} for cred=${cred.unid}")
                }

                bioSample.apply {
                    // Set num from biophoto index field, default to 0 if null
                    num = biophoto.index ?: 0
                    enabled = true
                    this.technology = technology
                    this.aspect = aspect
                    this.format = format
                    duress = false
                    // The enrolment time and enrolledBy are reset on every push, including updates
                    // of an existing sample.
                    enrolled = Date()
                    enrolledBy = "ZK Omni ${door.name ?: door.unid}"
                    source = BioSampleSource.UNSPECIFIED
                }

                // Save the BioSample first (new samples need persisting before BioSampleData references it)
                if (isNew) {
                    cred.bioSamples.add(bioSample)
                    session.save(bioSample)
                    session.flush()
                }

                // Now update/create the BioSampleData with the biophoto content
                val bioSampleData = bioSample.data
                val dataObject = if (bioSampleData != null) {
                    bioSampleData
                } else {
                    BioSampleData(bioSample)
                }
                dataObject.apply {
                    bytesBase64 = biophoto.content
                    bytesLen = bytes?.size ?: null
                    account = cred.account  // Keep denormalized account in sync
                }
                bioSample.data = dataObject

                // saveOrUpdate covers both a newly saved sample and an existing one whose data was
                // replaced.
                session.saveOrUpdate(bioSample)
                session.flush()

                // Mark BioSampleData as synced with ZK device-assigned remote tag
                val remoteTag = buildBioSampleDataRemoteTag(dataObject)
                // With no remote tag the sample stays saved and counted but is not marked as
                // synced.
                if (remoteTag != null) {
                    val doorStateRef = doorState
                    val syncStateTrackerRef = doorStateRef.syncStateTracker
                    val syncSpec = SyncUpdateSpec.buildUpdate(dataObject, remoteTag, null)
                    syncStateTrackerRef.execute(session, syncSpec)
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: marked BioSampleData as synced with remoteTag=$remoteTag")
                }

                processedCount++
                logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: saved BioSample unid=${bioSample.unid} for cred=${cred.unid}")

            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: failed to process record: $e", e)
            }
        }

        // For example, three posted lines where one lacks a pin give "biophoto=2".
        val responseBody = "biophoto=$processedCount"
        logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: $responseBody")
        ctx.status(200).result(responseBody)
    }

}
