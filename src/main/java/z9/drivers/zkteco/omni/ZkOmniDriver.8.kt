package z9.drivers.zkteco.omni

import io.javalin.http.Context
import java.util.Date
import java.util.Locale
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.CommaSeparatedFormDataDeserializer
import z9.drivers.zkteco.omni.om.records.BioData
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.IntUnique
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioSampleSource
import z9.om.cred.bio.BioTechnology
import z9.om.dev.types.Door

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

  private val recordDeserializer = RecordDeserializer()

  /**
   * Operator-selectable policy for how the driver treats VL-family biometric
   * templates. See [VlBioPushMode] for semantics.
   */
  enum class VlBioPushMode {
    /** VL templates go only through BIO_PHOTO; inbound biodata records are skipped. */
    BIOPHOTO_ONLY,

    /** VL templates go only through BioData records. */
    BIODATA_ONLY,

    /** Both BIO_PHOTO and BioData paths are used. */
    NEGOTIATED,
  }

  /**
   * Handles a biodata table post from the device.
   *
   * Parses the BIODATA records in the body into [BioSample]/[BioSampleData] entities
   * linked to the corresponding cred.
   *
   * Each non-blank line of the body is one record, optionally prefixed with
   * `biodata ` or `biodata\t`.
   */
  private fun doHandlePostTableRequest_BioData(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
    logger.info(logPrefix + "doHandlePostTableRequest_BioData")

    DbFacade.beginTransactionIfNotActive(session)

    val body = ctx.body()
    // Blank lines are dropped, so an empty body processes nothing and the reply is "biodata=0".
    val lines = body.split(Regex("\r?\n")).filter { it.isNotBlank() }
    var processedCount = 0

    for (line in lines) {
      // Strip "biodata " or "biodata\t" prefix if present
      val recordLine = when {
        // Both prefixes are 8 characters long and are matched case-insensitively, so "BIODATA
        // pin=1" becomes "pin=1".
        line.startsWith("biodata ", ignoreCase = true) -> line.substring(8)
        line.startsWith("biodata\t", ignoreCase = true) -> line.substring(8)
        else -> line
      }
      // Each record is parsed and saved in its own try. A failing record is logged and skipped,
      // and the remaining lines are still processed.
      try {
        val bioData = recordDeserializer.deserialize(recordLine, BioData::class)
        logger.info(logPrefix + "doHandlePostTableRequest_BioData: parsed " + bioData)

        // Skip records with no PIN or no template data
        val pin = bioData.pin
        if (pin == null) {
          logger.warn(logPrefix + "doHandlePostTableRequest_BioData: biodata has no pin, skipping")
          continue
        }
        if (bioData.tmp == null) {
          logger.warn(logPrefix + "doHandlePostTableRequest_BioData: biodata has no template bytes, skipping")
          continue
        }

        // Translate ZK biodata Type to z9 technology, format and aspect.
        val bioMapping = when (bioData.type) {
          10 -> Triple(BioTechnology.PALM, BioFormat.PALM_ZK_ACCESS, BioAspect.PALM_RIGHT)
          // Types 9 and 0 both map to the same face format and aspect. Any later record of either
          // type updates the same sample.
          9, 0 -> Triple(BioTechnology.FACE, BioFormat.FACE_ZK_ACCESS, BioAspect.FACE_PRIMARY)
          else -> {
            logger.warn(
              logPrefix + "doHandlePostTableRequest_BioData: no template BioFormat for biodata " +
              "type=${bioData.type}, skipping (only PALM/FACE templates supported today)"
            )
            continue
          }
        }
        val (technology, format, aspect) = bioMapping

        // In BIOPHOTO_ONLY mode, VL templates delivered through BIODATA records are not accepted.
        if (VL_BIO_PUSH_MODE == VlBioPushMode.BIOPHOTO_ONLY) {
          logger.info(logPrefix + "doHandlePostTableRequest_BioData: skipping VL ${format} biodata inbound (VL_BIO_PUSH_MODE=BIOPHOTO_ONLY)")
          // The skipped record still counts toward the returned total, so the total can include
          // records that were not stored.
          processedCount++
          continue
        }

        // Find Cred for this PIN.
        val credHolderBioFormats = credlessHolderBioFormats(format)
        // If no cred is found for the PIN, the record is skipped without being counted.
        val cred = lookupCredForBioPin(
          session, pin, doorState, logPrefix,
          handlerName = "doHandlePostTableRequest_BioData",
          credlessHolderBioFormats = credHolderBioFormats,
        ) ?: continue

        // In multi-card mode the sample goes on the holder's bio cred for this format;
        // otherwise (or if none can be found or created) on the looked-up cred.
        val resolvedCred = when (format) {
          BioFormat.FACE_ZK_ACCESS -> {
            if (MULTI_CARD_USER_MODE_ENABLED) {
              cred.credHolder?.let { holder ->
                findOrCreateBioCred(session, holder, cred,
                  BioFormat.FACE_ZK_ACCESS, BioFormat.FACE_JPEG, logPrefix)
              } ?: cred
            } else {
              cred
            }
          }
          BioFormat.PALM_ZK_ACCESS -> {
            if (MULTI_CARD_USER_MODE_ENABLED) {
              cred.credHolder?.let { holder ->
                findOrCreateBioCred(session, holder, cred,
                  BioFormat.PALM_ZK_ACCESS, BioFormat.PALM_JPEG, logPrefix)
              } ?: cred
            } else {
              cred
            }
          }
          else -> cred
        }

        // Reuse an existing sample with the same aspect and format.
        val existingSample = resolvedCred.bioSamples.firstOrNull {
          // The match uses only aspect and format. A record with a different index overwrites the
          // same sample instead of adding one.
          it.aspect == aspect && it.format == format
        }
        val bioSample = if (existingSample != null) {
          logger.info(
            logPrefix + "doHandlePostTableRequest_BioData: updating existing BioSample unid=${existingSample.unid} " +
            "for cred=${resolvedCred.unid} format=${format}"
          )
          existingSample
        } else {
          logger.info(
            logPrefix + "doHandlePostTableRequest_BioData: creating new BioSample for cred=" + resolvedCred.unid +
            " format=" + format
          )
          val sample = BioSample()
          sample.cred = resolvedCred
          sample
        }
        // A missing index is stored as 0.
        bioSample.num = bioData.index ?: 0
        // Only an explicit valid=0 disables the sample. A missing value leaves it enabled.
        bioSample.enabled = bioData.valid == null || bioData.valid != 0
        bioSample.technology = technology
        bioSample.aspect = aspect
        bioSample.format = format
        // Duress is set only when the value is present and non-zero.
        bioSample.duress = bioData.duress != null && bioData.duress != 0
        // The enrolment time is reset every time, including when an existing sample is updated.
        bioSample.enrolled = Date()
        bioSample.enrolledBy = "ZK Omni " + (door.name ?: door.unid)
        bioSample.source = BioSampleSource.UNSPECIFIED

        // Versions come from the wire — the device told us what format this template uses.
        bioSample.formatVersionMajor = bioData.majorVer
        bioSample.formatVersionMinor = bioData.minorVer

        // Save a new BioSample and flush before attaching its BioSampleData.
        if (existingSample == null) {
          // Adding the sample to the cred's collection means a later line in the same body with
          // the same aspect and format finds it and updates it, rather than creating a duplicate.
          resolvedCred.bioSamples.add(bioSample)
          session.save(bioSample)
          session.flush()
        }

        // Reuse the existing BioSampleData if present (upsert in place); otherwise
        // create a new one.
        val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
        bioSampleData.bytesBase64 = bioData.tmp
        // The length comes from the bytes exposed after the base64 assignment, and is null when
        // those are null.
        val bytesLen = bioSampleData.bytes?.size
        bioSampleData.bytesLen = bytesLen
        bioSampleData.account = resolvedCred.account

        bioSample.data = bioSampleData
        session.saveOrUpdate(bioSample)
        session.flush()

        val remoteTag = buildBioSampleDataRemoteTag(bioSampleData)
        // Only data that has a remote tag is recorded in the sync tracker.
        if (remoteTag != null) {
          val spec = SyncUpdateSpec.buildUpdate(bioSampleData as IntUnique, remoteTag, null)
          doorState.syncStateTracker.execute(session, spec)
          logger.info(logPrefix + "doHandlePostTableRequest_BioData: marked BioSampleData as synced with remoteTag=" + remoteTag)
        }

        processedCount++
        logger.info(logPrefix + "doHandlePostTableRequest_BioData: saved BioSample unid=" + bioSample.unid + " for cred=" + resolvedCred.unid)
      } catch (e: Exception) {
        logger.warn(logPrefix + "doHandlePostTableRequest_BioData: failed to process record: " + e, e)
      }
    }

    val result = "biodata=$processedCount"
    logger.info(logPrefix + "doHandlePostTableRequest_BioData: " + result)
    // The status is always 200, even when every record failed or was skipped. The count is the
    // only signal of how many were handled.
    ctx.status(200).result(result)
  }

  /**
   * Handles an options table post from the device.
   *
   * The body holds the device's configuration parameters as comma-separated key=value
   * pairs, parsed via [CommaSeparatedFormDataDeserializer]. They are not persisted.
   */
  private fun doHandlePostTableRequest_Options(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
    logger.info(logPrefix + "doHandlePostTableRequest_Options")

    val body = ctx.body()
    logger.info(logPrefix + "doHandlePostTableRequest_Options: " + body)

    val deserializer = CommaSeparatedFormDataDeserializer()
    val properties = try {
      deserializer.deserialize(ctx.body())
    } catch (e: Exception) {
      logger.warn(logPrefix + "doHandlePostTableRequest_Options: Unable to deserialize form data: " + e, e)
      // The parse error is returned as a 400 with a key=value body, instead of the plain "OK"
      // reply.
      val result = "registry=error\nError=Unable to deserialize form data"
      ctx.status(400).result(result)
      return
    }

    // For now, just say that the above worked correctly

    val result = "OK"
    logger.info(logPrefix + "doHandlePostTableRequest_Options: " + result)
    ctx.status(200).result(result)
  }

  private fun doHandleGetPing(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
    if (logger.isDebugEnabled) {
      logger.debug(logPrefix + "doHandleGetPing")
    }
    // The time is recorded in wall-clock milliseconds since the epoch.
    doorState.lastPing = System.currentTimeMillis()

    val result = "OK"
    if (logger.isDebugEnabled) {
      logger.debug(logPrefix + "doHandleGetPing: " + result)
    }
    ctx.status(200).result(result)
  }

  /**
   * These settings are read once, when the companion object is initialised. Changing the system
   * property after that has no effect.
   */
  companion object {

    /**
     * Multi-card-per-user mode: when set, inbound FACE / PALM samples are attached to the
     * holder's own bio cred for that format (see [findOrCreateBioCred]) instead of the
     * cred the PIN resolved to.
     */
    private var MULTI_CARD_USER_MODE_ENABLED = true

    /**
     * Operator-selectable policy for VL-family biometric templates. See [VlBioPushMode]
     * for semantics.
     */
    private var VL_BIO_PUSH_MODE: VlBioPushMode = vlBioPushModeFromProperty(System.getProperty("z9.zkomni.vlBioPushMode"))

    /**
     * Parse `z9.zkomni.vlBioPushMode` system property to a [VlBioPushMode] enum value.
     * Recognises: "biophoto_only", "biodata_only", "negotiated".
     * Missing or unknown values default to [VlBioPushMode.NEGOTIATED].
     */
    internal fun vlBioPushModeFromProperty(raw: String?): VlBioPushMode {
      // Trimming and Locale.ROOT lowercasing make matching ignore case and surrounding spaces,
      // regardless of the default locale. "bio_photo_only" and "biodata" are accepted as aliases.
      return when (raw?.trim()?.lowercase(Locale.ROOT)) {
        "biophoto_only", "bio_photo_only" -> VlBioPushMode.BIOPHOTO_ONLY
        "biodata_only", "biodata" -> VlBioPushMode.BIODATA_ONLY
        "negotiated", null -> VlBioPushMode.NEGOTIATED
        else -> {
          // An unrecognised value is logged and falls back to NEGOTIATED instead of failing class
          // initialisation.
          org.apache.logging.log4j.LogManager.getLogger(ZkOmniDriver::class.java).warn("z9.zkomni.vlBioPushMode='{}' is not recognised (expected biophoto_only, biodata_only, or negotiated); defaulting to NEGOTIATED", raw)
          VlBioPushMode.NEGOTIATED
        }
      }
    }
  }
}
