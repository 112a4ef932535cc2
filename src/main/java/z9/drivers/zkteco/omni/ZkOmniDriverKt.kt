package z9.drivers.zkteco.omni

import org.apache.logging.log4j.Logger

import z9.db.commondata.CommonDoorModes
import z9.om.dev.types.DoorMode
import z9.util.UnobfuscatedLoggerFactory

private const val COMMAND_ID_TO_BE_SET_LATER = 0

private const val PERIODIC_DEV_STATE_INTERVAL_MINUTES = 15

private const val REQUEST_CLAIM_WAIT_MS = 10000L

private const val TASK_CLAIM_RETRY_SECONDS = 1

/**
 * With 1-second retries, 120 attempts wait up to about two minutes.
 */
private const val TASK_CLAIM_ATTEMPTS = 120

private const val MOMENTARY_UNLOCK_CLAIM_ATTEMPTS = 10

private const val GETREQUEST_ASSEMBLY_BUDGET_MS = 3_000L

/**
 * 15 minutes, the same span as PERIODIC_DEV_STATE_INTERVAL_MINUTES.
 */
private const val REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS = 15 * 60 * 1000L

private const val DEFAULT_APB_DURATION_SECONDS = 60

internal val DEFAULT_DOOR_MODE: DoorMode = CommonDoorModes.BIO_ONLY_OR_CARD_ONLY_OR_UNIQUE_PIN()

private const val QUERY_DATA_TYPE_TABLE_DATA = "tabledata"

const val URL_PREFIX = "softwareUpdate-"

internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(ZkOmniDriver::class.java, "z9.drivers.zkteco.omni", "ZkOmniDriver")
