/*
 * Builds a batch of device table commands: each update, delete or query call serializes its
 * record, logs it, takes the current commandId, increments it and appends the new
 * TableRecordCommand to commands. build() then joins every queued command, each followed by
 * RECORD_SEPARATOR. Most calls share the two private helpers, but templatev10 deletes drop null
 * fields and firstcard deletes use the record's own toRecord(). redactForLogging masks passwords
 * and shortens large payload fields in log text.
 */
package z9.drivers.zkteco.omni

import org.apache.logging.log4j.Logger
import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.ExtUserDelete
import z9.drivers.zkteco.omni.om.records.FirstCard
import z9.drivers.zkteco.omni.om.records.FirstCardDelete
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.HolidayDelete
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.drivers.zkteco.omni.om.records.MulCardUserDelete
import z9.drivers.zkteco.omni.om.records.MultiMCard
import z9.drivers.zkteco.omni.om.records.MultiMCardDelete
import z9.drivers.zkteco.omni.om.records.RecordSerializer
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete
import z9.drivers.zkteco.omni.om.records.TimeZone
import z9.drivers.zkteco.omni.om.records.TimeZoneDelete
import z9.drivers.zkteco.omni.om.records.User
import z9.drivers.zkteco.omni.om.records.UserAuthorizeDelete
import z9.drivers.zkteco.omni.om.records.UserDelete
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.drivers.zkteco.omni.om.records.WGFormatDelete
import z9.util.UnobfuscatedLoggerFactory

/**
 * Goes between commands in build() and also after the last one.
 */
const val RECORD_SEPARATOR = "\r\n\r\n\r\n"

/**
 * Matches Content, Template or Tmp values up to the next tab or line break, so redactForLogging
 * can swap the value for its length: Tmp=abcd logs as Tmp=<4 chars>.
 */
private val BIG_PAYLOAD_FIELD_RE = Regex("""(Content|Template|Tmp)=([^\t\r\n]*)""")

/**
 * Matches a Password field in any letter case, but only at a line start or after whitespace or a
 * comma, so a name like OldPassword does not match; the value runs to the next whitespace or
 * comma.
 */
private val PASSWORD_FIELD_RE =
  Regex(
    """(?<=^|[\s,])(Password)=([^\s,]+)""",
    setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE)
  )

/**
 * Keeps the field name as written and masks only the value, so password=123 becomes
 * password=<redacted>.
 */
fun redactForLogging(s: String): String =
  PASSWORD_FIELD_RE.replace(s) { "${it.groupValues[1]}=<redacted>" }
    .replace(BIG_PAYLOAD_FIELD_RE) { "${it.groupValues[1]}=<${it.groupValues[2].length} chars>" }

/**
 * Produces TableRecordCommand wire-format strings.
 *
 * UPDATE Format (e.g., users):
 * "C:<ID>:DATA UPDATE <Table> <Field1>=<Value1>\t<Field2>=<Value2>..."
 *
 * DELETE Format (e.g., users):
 * "C:<ID>:DATA DELETE <Table> <Field1>=<Value1>..."
 *
 *
 * @property commandId The next command ID to assign.
 */
class CommandBuilder(
  var commandId: Int,
  var logPrefix: String
) {

  /**
   * Receives every command that any builder method creates, in call order, including commands also
   * returned to the caller.
   */
  val commands = mutableListOf<TableRecordCommand>()

  /**
   * Queues four commands with consecutive ids, both in commands and in the returned list: the user
   * and extuser updates, a userauthorize delete keyed only by the pin, and then the new
   * userauthorize update.
   */
  fun update(o: UserTuple): List<TableRecordCommand> =
    buildList {
      add(update("user", o.user))
      add(update("extuser", o.extUser))
      add(delete(UserAuthorizeDelete(o.userAuthorize.pin)))
      add(update("userauthorize", o.userAuthorize))
    }

  fun delete(o: UserDelete) = delete("user", o)
  fun update(o: User) = update("user", o)

  fun delete(o: UserAuthorizeDelete) = delete("userauthorize", o)

  fun delete(o: ExtUserDelete) = delete("extuser", o)

  fun update(o: TemplateV10ApiUpdate) = update("templatev10", o)
  fun delete(o: TemplateV10Delete) = delete("templatev10", o, recordSerializerOmittingNulls)

  fun update(o: BioPhotoApiUpdate) = update("biophoto", o)

  fun delete(o: BioPhotoDelete) = delete("biophoto", o)

  fun update(o: BioDataApiUpdate) = update("biodata", o)

  fun delete(o: BioDataDelete) = delete("biodata", o)

  fun update(o: TimeZone) = update("timezone", o)

  fun delete(o: TimeZoneDelete): TableRecordCommand {
    // Throws IllegalArgumentException before any id is taken, so commandId and commands stay
    // unchanged.
    requireNotNull(o.timezoneId) { "timezoneId is required for delete" }
    return delete("timezone", o)
  }

  fun update(o: Holiday) = update("holiday", o)

  fun delete(o: HolidayDelete) = delete("holiday", o)

  fun update(o: MultiMCard) = update("multimcard", o)

  fun delete(o: MultiMCardDelete) = delete("multimcard", o)

  fun update(o: MulCardUser) = update("mulcarduser", o)

  fun delete(o: MulCardUserDelete) = delete("mulcarduser", o)

  fun update(o: FirstCard) = update("firstcard", o)

  fun delete(o: FirstCardDelete): TableRecordCommand {
    // Builds the record with toRecord() instead of a RecordSerializer; the id, log and queueing
    // steps match the private delete helper.
    val record = o.toRecord()
    logger.info("${logPrefix}delete firstcard: $o")
    return TableRecordCommand(commandId++, "DELETE", "firstcard", record).also { commands.add(it) }
  }

  fun update(o: WGFormat) = update("wgformat", o)

  fun delete(o: WGFormatDelete) = delete("wgformat", o)

  private fun update(dataTableName: String, o: Any): TableRecordCommand {
    val record = recordSerializer.serialize(o)
    logger.info("${logPrefix}update $dataTableName: $o")
    // commandId++ yields the current value and then increments it: with commandId 5, this command
    // gets 5 and the next one gets 6.
    return TableRecordCommand(commandId++, "UPDATE", dataTableName, record).also { commands.add(it) }
  }

  private fun delete(dataTableName: String, o: Any, serializer: RecordSerializer = recordSerializer): TableRecordCommand {
    val record = serializer.serialize(o)
    logger.info("${logPrefix}delete $dataTableName: $o")
    return TableRecordCommand(commandId++, "DELETE", dataTableName, record).also { commands.add(it) }
  }

  fun query(tableName: String): TableRecordCommand {
    // Example: DATA QUERY tablename=user,fielddesc=*,filter=*
    val record = "tablename=$tableName,fielddesc=*,filter=*"
    logger.info("${logPrefix}query $tableName")
    // Passes the tablename/fielddesc/filter string where the other builders pass a table name,
    // along with an empty record.
    return TableRecordCommand(commandId++, "QUERY", record, "").also { commands.add(it) }
  }

  fun build(): String {
    // With nothing queued, the result is empty with no separator; two commands give A, separator,
    // B, separator.
    if (commands.isEmpty()) return ""

    return commands.joinToString(RECORD_SEPARATOR, postfix = RECORD_SEPARATOR) {
      it.toCommandString()
    }
  }

  private val recordSerializer = RecordSerializer()
  /**
   * When deleting a template, the Record fields we output will be :
   *   C:9983:DATA DELETE templatev10	Pin=1066	FingerID=10	Valid=1
   *
   * But for some reason when I delete other rows (users), we send all the fields, with values being null e.g.
   *   C:9982:DATA DELETE user	Pin=6	CardNo=	Password=	Group=0	StartTime=507573900	EndTime=2687908300	Name=	Privilege=0	Selected=
   *
   * We'll special-case the templatev10 deletes and omit these nulls
   */
  private val recordSerializerOmittingNulls = RecordSerializer(omitNulls = true)

  // Private, so the package-level logger of ZkOmniDriver.kt serves the rest of the package.
  private companion object {
    private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(CommandBuilder::class.java, "z9.drivers.zkteco.omni", "CommandBuilder")
  }
}
