package z9.drivers.zkteco.omni

import z9.config.ZkOmniDriverConfig
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.policy.ExpressionEvaluator
import z9.drivers.policy.PolicyActionContext
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.types.Door
import z9.om.evt.EvtDevRef
import z9.om.policy.CredReaderDisplayPolicyAssertion
import z9.om.policy.DevAspectStatePolicyAssertion
import z9.om.policy.Policy
import z9.om.policy.expression.DevExpressionType
import z9.platform.zkteco.omni.ZkOmniSoftwareUpdateFilenameParser
import z9.tools.Z9HealthCheck
import z9.util.Logging
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
	enum class VlBioPushMode {
		BIOPHOTO_ONLY,
		BIODATA_ONLY,
		NEGOTIATED,
	}

	private var executor: RoundRobinScheduledExecutorService? = null

	private lateinit var healthCheckHandler: HealthCheckHandler

	private val PLATFORM = DevPlatform.ZK_OMNI

// ================================================================================================
// ================================================================================================
// ================================================================================================
// ================================================================================================
//                8888888b.   .d88888b.  888      8888888 .d8888b.   8888888888b.
//                888   Y88b d88P" "Y88b 888        888  d88P  Y88b  888888   Y88b
//                888    888 888     888 888        888  Y88b.       888888    888
//                888   d88P 888     888 888        888   "Y888b.    888888   d88P
//                8888888P"  888     888 888        888      "Y88b.  8888888888P"
//                888 T88b   888     888 888        888        "888  888888
//                888  T88b  Y88b. .d88P 888        888  Y88b  d88P  888888
//                888   T88b  "Y88888P"  88888888 8888888 "Y8888P"   888888
// ================================================================================================
// ================================================================================================
// ================================================================================================
// ================================================================================================

	protected fun executeCredReaderDisplayPolicyAssertion(
			policy: Policy?,
			context: PolicyActionContext?,
			state: Boolean,
			assertion: CredReaderDisplayPolicyAssertion?,
			sessionHolder: SessionHolder?,
			logPrefix: String?) {
		// The assertion has no effect on this platform. It is only debug-logged.
		if (logger.isDebugEnabled)
			logger.debug(logPrefix + "executeCredReaderDisplayPolicyAssertion: not applicable to ZK Omni, ignoring")
	}

	protected fun executeDevAspectStatePolicyAssertion_Actuator(
			policy: Policy?,
			context: PolicyActionContext?,
			state: Boolean,
			assertion: DevAspectStatePolicyAssertion?,
			sessionHolder: SessionHolder?,
			logPrefix: String?) {
		// The assertion has no effect on this platform. It is only debug-logged.
		if (logger.isDebugEnabled)
			logger.debug(logPrefix + "executeDevAspectStatePolicyAssertion_Actuator: not applicable to ZK Omni, ignoring")
	}

	protected fun executeDevAspectStatePolicyAssertion_Camera(
			policy: Policy?,
			context: PolicyActionContext?,
			state: Boolean,
			assertion: DevAspectStatePolicyAssertion?,
			sessionHolder: SessionHolder?,
			logPrefix: String?) {
		// The assertion has no effect on this platform. It is only debug-logged.
		if (logger.isDebugEnabled)
			logger.debug(logPrefix + "executeDevAspectStatePolicyAssertion_Camera: not applicable to ZK Omni, ignoring")
	}

	override fun executeDevAspectStatePolicyAssertion_Door(
			policy: Policy?,
			context: PolicyActionContext?,
			state: Boolean,
			assertion: DevAspectStatePolicyAssertion,
			sessionHolder: SessionHolder,
			logPrefix: String) {
		// The base handling runs only when a context is present. The re-query below still runs
		// without one if the expression is SPECIFIC.
		if(context != null) {
			super.executeDevAspectStatePolicyAssertion_Door(policy, context, state, assertion, sessionHolder, logPrefix)
		}

		if (assertion.doorMode == null || assertion.doorMode!!.isEmpty()) {
			// Return early unless the assertion sets a non-empty doorMode, takes the mode from the
			// schedule level, or resets it. Other assertions leave the device options alone.
			if (assertion.doorModeFromSchedLevel != true && !assertion.isDoorModeReset) {
				return
			}
		}

		// A SPECIFIC expression names its devices outright, so it can be evaluated without a
		// context. Any other type needs the context, which is why a null context only warns and
		// returns.
		val devs = if(assertion.devExpression?.type == DevExpressionType.SPECIFIC) {
			ExpressionEvaluator.getDevs(assertion.devExpression!!.generalDevRestriction, sessionHolder)
		} else if(context != null) {
			ExpressionEvaluator.getDevs(context, assertion.devExpression, sessionHolder)
		} else {
			logger.warn(logPrefix + "executeDevAspectStatePolicyAssertion_Door: context is null and devExpression is not SPECIFIC, cannot evaluate")
			return
		}
		for (d in DbFacade.getDevOrMembers(devs, arrayOf(DevType.DOOR))) {
			// Doors with no entry in the backing store are skipped, since this driver holds no
			// state to re-query for them.
			val doorState = getDoorStatesBackingStore().get(d.unid!!) ?: continue
			logger.info(doorState.logPrefix + "executeDevAspectStatePolicyAssertion_Door: door mode changed, re-querying device options: " + Logging.devAspectStatePolicyAssertionToString(assertion))
			// Tasks are submitted keyed by the door unid, so work for one door goes through the
			// executor under that key.
			executor!!.submit(doorState.doorUnid, doorState.logPrefix, DoorRequeryOptionsTask(doorState.doorRef, doorState.logPrefix))
		}
	}

	override fun pushPolicyState_Device(devUnid: Int, reason: String) {
		// An unknown devUnid is ignored without logging.
		val state = getDoorStatesBackingStore()[devUnid] ?: return
		logger.info(state.logPrefix + "pushPolicyState_Device: " + reason + ": re-querying device options")
		executor!!.submit(state.doorUnid, state.logPrefix, DoorRequeryOptionsTask(state.doorRef, state.logPrefix))
	}

// ================================================================================================
// ================================================================================================
// ================================================================================================
// ================================================================================================
//             .d888        .d8888b.  888b     d888        d8888 888b    888 8888888b.   .d8888b.
//            d88P"        d88P  Y88b 8888b   d8888       d88888 8888b   888 888  "Y88b d88P  Y88b
//            888          888    888 88888b.d88888      d88P888 88888b  888 888    888 Y88b.
//          8888888        888        888Y88888P888     d88P 888 888Y88b 888 888    888  "Y888b.
//            888          888        888 Y888P 888    d88P  888 888 Y88b888 888    888     "Y88b.
//            888          888    888 888  Y8P  888   d88P   888 888  Y88888 888    888       "888
//            888          Y88b  d88P 888   "   888  d8888888888 888   Y8888 888  .d88P Y88b  d88P
//            888           "Y8888P"  888       888 d88P     888 888    Y888 8888888P"   "Y8888P"
// ================================================================================================
// ================================================================================================
// ================================================================================================
// ================================================================================================

	protected fun doorMomentaryUnlock_singleDev(sessionHolder: SessionHolder, door: Door, doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?) {
		val logPrefix = logPrefix(door)

		logger.info(logPrefix + "doorMomentaryUnlock_singleDev: " + DoorRef(door))

		if(!doorServicedByThisDriver(door)) {
			// Doors of other platforms, or with a non-Omni parent, are rejected before anything is
			// queued.
			throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
		}

		executor!!.submit(door.unid, logPrefix, DoorMomentaryUnlockTask(EvtDevRef(door), logPrefix))
	}

	override fun doorSoftwareUpdate_singleDev(sessionHolder: SessionHolder, door: Door, params: SoftwareUpdateDevActionParams) {
		val logPrefix = logPrefix(door)

		if (!doorServicedByThisDriver(door)) {
			throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
		}

		val su = params.softwareUpdate
				?: throw IllegalArgumentException("doorSoftwareUpdate_singleDev: SoftwareUpdateDevActionParams.softwareUpdate is null")

		logger.info(logPrefix + "doorSoftwareUpdate_singleDev: " + DoorRef(door) +
				" softwareUpdate.unid=" + su.unid +
				" filename=" + su.filename +
				" versionNumber=" + su.versionNumber)

		// This runs before submit, so a model mismatch throws to the caller and no task is queued.
		verifyDoorModelMatchesSoftwareUpdate(door, su, logPrefix)

		// A null unid or filename throws here through !!. The filename has already been parsed as
		// a model above.
		executor!!.submit(door.unid, logPrefix, DoorSoftwareUpdateTask(
			EvtDevRef(door),
			logPrefix,
			su.unid!!.toInt(),
			su.filename!!,
			su.versionNumber,
			su.path,
			su.devPlatform,
			su.devType,
			su.devMod))
	}

	// Cross-checks the SoftwareUpdate's filename-derived model against the door's
	// devMod, so a bundle for the wrong model is rejected before anything is
	// pushed to the device. The door's model comes from devMod via the parser's
	// device-name table.
	private fun verifyDoorModelMatchesSoftwareUpdate(door: Door, su: z9.om.softwareupdate.SoftwareUpdate, logPrefix: String) {
		val doorModel = ZkOmniSoftwareUpdateFilenameParser.expectedDeviceNameForDevMod(door.devMod)
				?: throw IllegalArgumentException(
						logPrefix + "doorSoftwareUpdate_singleDev: door is not pinned to a specific Omni model " +
						"(devMod=" + door.devMod + "); cannot safely select firmware bundle. " +
						"Pin the door to DOOR_ZK_OMNI_AC20 or DOOR_ZK_OMNI_AC30 first.")

		val bundleModel = ZkOmniSoftwareUpdateFilenameParser.parseModel(su.filename ?: "")
				?: throw IllegalArgumentException(
						logPrefix + "doorSoftwareUpdate_singleDev: could not parse Omni model from " +
						"filename '" + su.filename + "' (SoftwareUpdate unid=" + su.unid + ")")

		// Both sides come from the same parser's naming, so a plain equality check suffices.
		if (bundleModel != doorModel) {
			throw IllegalArgumentException(
					logPrefix + "doorSoftwareUpdate_singleDev: bundle model '" + bundleModel + "' " +
					"(from filename '" + su.filename + "') does not match door model '" + doorModel + "' " +
					"(from devMod=" + door.devMod + ")")
		}
	}

	protected fun doorReboot_singleDev(sessionHolder: SessionHolder, door: Door) {
		val logPrefix = logPrefix(door)

		logger.info(logPrefix + "doorReboot_singleDev: " + DoorRef(door))

		if(!doorServicedByThisDriver(door)) {
			throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
		}

		// Unlike the other actions, which use executor!! and throw, a null executor here drops the
		// reboot without error.
		executor?.submit(door.unid, logPrefix, DoorReboot_singleDevRunnable(EvtDevRef(door), logPrefix))
	}

	private fun doorReboot_singleDev_correctThread(doorState: DoorState) {
		logger.info(doorState.logPrefix + "doorReboot_singleDev_correctThread")

		// An earlier pending command is overwritten, not queued. It is only logged as a warning.
		if (doorState.pendingControlDeviceCommand != null) {
			logger.warn(doorState.logPrefix + "doorReboot_singleDev_correctThread: pendingControlDeviceCommand already set to " + doorState.pendingControlDeviceCommand)
		}

		val pendingControlDeviceCommand = ControlDeviceCommand(0, "03000000")

		doorState.pendingControlDeviceCommand = pendingControlDeviceCommand

		logger.info(doorState.logPrefix + "doorReboot_singleDev_correctThread: setting pending command: " + pendingControlDeviceCommand)
	}

	private fun doorServicedByThisDriver(door: Door): Boolean {
		// Both the door and its physical parent must be ZK_OMNI. A door with no physical parent is
		// never serviced. Identity comparison is enough for enum constants.
		return (door.devPlatform === PLATFORM
				&& door.physicalParent != null
				&& door.physicalParent!!.devPlatform === PLATFORM)
	}

	override fun healthCheck() {
		super.healthCheck()

		// Throws if called before executor is set.
		healthCheck(executor!!)

		// The self-request is made only when the handler is not already serving a health-check
		// request.
		if (!healthCheckHandler.handlingGetHealthCheck()) {
			// With no zkOmniDriverConfig, the default config's web server settings are used.
			val config = daemonGlobals.daemonConfig.zkOmniDriverConfig ?: ZkOmniDriverConfig()
			val w = config.webServerConfig
			val port = if (w.listenPort != 0) w.listenPort else 7100
			val scheme = if (w.isUseHttps) "https" else "http"
			Z9HealthCheck.INSTANCE.healthCheck("$scheme://localhost:$port/iclock/health-check")
		}
	}

}
