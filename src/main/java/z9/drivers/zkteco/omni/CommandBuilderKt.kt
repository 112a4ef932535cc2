@file:JvmName("CommandBuilderKt")

package z9.drivers.zkteco.omni

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(CommandBuilder::class.java, "z9.drivers.zkteco.omni", "CommandBuilder")

const val RECORD_SEPARATOR = "\r\n\r\n\r\n"

private val BIG_PAYLOAD_FIELD_RE = Regex("""(Content|Template|Tmp)=([^\t\r\n]*)""")

/**
 * The match is case-insensitive and only starts at line start, whitespace or a comma. The value
 * runs to the next whitespace or comma.
 */
private val PASSWORD_FIELD_RE =
  Regex(
    """(?<=^|[\s,])(Password)=([^\s,]+)""",
    setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE)
  )

/**
 * Passwords are masked first. Large payloads become their length, so "Tmp=abcd" becomes "Tmp=<4
 * chars>".
 */
fun redactForLogging(s: String): String =
  PASSWORD_FIELD_RE.replace(s) { "${it.groupValues[1]}=<redacted>" }
    .replace(BIG_PAYLOAD_FIELD_RE) { "${it.groupValues[1]}=<${it.groupValues[2].length} chars>" }
