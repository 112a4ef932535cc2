/*
 * Builds the devices and biometric credential templates that a ZK Omni device-creation template
 * produces, and returns them together in one result. A nested factory constructs the template
 * data, and generateData picks the door path or the controller path from the template type. Both
 * paths first verify the ZK Omni platform license for the account, then put any missing biometric
 * credential templates at the front of the result, ahead of the new devices. Each device is
 * attached under the given parent device and has its name made unique in the session before it is
 * added.
 */
package z9.platform.zkteco.omni

import org.hibernate.Session
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.db.UniqueNameHelper
import z9.db.commondata.CommonCredTemplates
import z9.db.commondata.CommonDoorModes
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.db.importexport.demodata.DevNamer
import z9.db.importexport.demodata.DoorNamer
import z9.drivers.spcore.SpCoreDriverHelper
import z9.drivers.zkteco.omni.om.ZkOmniDoorDevModConfig
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.CredTemplate
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioTechnology
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.presentation.StringFormatter
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
class DevCreationTemplateData_ZK_OMNI(
	nodeId: Long?,
	language: String?,
	devCreationTemplateParams: DevCreationTemplateParams,
	private val dataLayouts: List<DataLayout>
) : DevCreationTemplateData(nodeId, language, devCreationTemplateParams) {

	/**
	 * Passes the caller's arguments straight into a new template data instance; the params carry
	 * only the requested type.
	 */
	class Factory : DevCreationTemplateDataFactory {

		override fun createDevCreationTemplateParams(
			type: DevCreationTemplateType
		): DevCreationTemplateParams {
			return DevCreationTemplateParams(type)
		}

		override fun createTemplateData(
			nodeId: Long,
			language: String,
			devCreationTemplateParams: DevCreationTemplateParams,
			dataLayouts: List<DataLayout>
		): DevCreationTemplateData {
			return DevCreationTemplateData_ZK_OMNI(
				nodeId, language, devCreationTemplateParams, dataLayouts)
		}
	}

	override fun generateData(
		session: Session,
		node: Node,
		parentDev: Dev,
		account: Account?
	): DevCreationTemplateDataResult {

		// Only these two template types are handled; any other type throws before a license check
		// or any lookup happens.
		return if (devCreationTemplateParams.type == DevCreationTemplateType.DOOR_ZK_OMNI) {
			generateData_Lock(session, node, parentDev, account)
		} else if (devCreationTemplateParams.type == DevCreationTemplateType.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER) {
			generateData_Controller(session, node, parentDev, account)
		} else {
			throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: " + devCreationTemplateParams.type)
		}
	}

	private fun generateData_Lock(
		session: Session,
		node: Node,
		parentDev: Dev,
		account: Account?
	): DevCreationTemplateDataResult {

		// Runs before any template or device is built.
		LicenseFacade.verifyDevPlatform(DevPlatform.ZK_OMNI, account)

		val stringFormatter = StringFormatter.INSTANCE(language)

		val result = ArrayList<Any>()

		// Add the BIO cred templates that do not exist yet
		result.addAll(missingBioCredTemplates(session, account))

		if (devCreationTemplateParams.type == DevCreationTemplateType.DOOR_ZK_OMNI) {

			// A null quantity means one door; zero or a negative count skips the loop, so the
			// result holds only the credential templates.
			val quantity = devCreationTemplateParams.quantity ?: 1
			val doorParent = parentDev

			for (i in 0 until quantity) {

				val door = Door()
				door.devConfig.devCreationTemplateType = DevCreationTemplateType.DOOR_ZK_OMNI
				door.address = ""

				// Names are matched by index: with quantity 3 and two supplied names, the third
				// door gets a name built from the parent's name and the door type label.
				if (devCreationTemplateParams.doorNames != null &&
					devCreationTemplateParams.doorNames!!.size > i) {

					door.name = devCreationTemplateParams.doorNames!![i]
				} else {
					door.name = DoorNamer.buildDoorName(
						doorParent.name + " ",
						stringFormatter.devTypeToStr(DevType.DOOR))
				}

				// Runs after the default name is set and before the serial number and external id
				// are reconciled, so any values it applies are the ones that get mirrored below.
				devCreationTemplateParams.applyTo(door, session)

				// When only one of serial number and external id is set, it is copied to the
				// other; when both or neither are set, both stay as they are.
				if (door.serialNum != null) {
					if (door.externalId == null) {
						logger.info(
							"Setting externalId to serialNum=" + door.serialNum + " for " +
								DoorRef(door))
						door.externalId = door.serialNum
					}
				} else if (door.externalId != null && door.serialNum == null) {
					logger.info(
						"Setting serialNum to externalId=" + door.externalId + " for " +
							DoorRef(door))
					door.serialNum = door.externalId
				}

				door.isEnabled = devCreationTemplateParams.isDoorEnabledAt(i)

				// The module is defaulted only if the params left it unset, while the platform is
				// always forced to ZK Omni.
				if (door.devMod == null) {
					door.devMod = DevMod.DOOR_ZK_OMNI
				}
				door.devPlatform = DevPlatform.ZK_OMNI

				val doorConfig = door.doorConfig
				doorConfig.devActionsDisabled = false
				doorConfig.defaultDoorMode = CommonDoorModes.BIO_ONLY_OR_CARD_ONLY()

				// The module config is built from the door and sets face as the technology used in
				// the bio-only door mode chosen above.
				val config = ZkOmniDoorDevModConfig(door)
				config.bioOnlyTechnology = BioTechnology.FACE
				door.devModConfig = config

				doorConfig.ignoreParentEmergencyStaticStateLocked = true
				doorConfig.ignoreParentEmergencyStaticStateUnlocked = true

				// The link is set on both sides so the parent's child list includes the new door.
				door.physicalParent = doorParent
				doorParent.physicalChildren.add(door)

				door.node = node
				door.account = account

				UniqueNameHelper.ensureNameUnique_Dev(door, session)

				result.add(door)
			}
			return DevCreationTemplateDataResult(result)
		}
		throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: " + devCreationTemplateParams.type)
	}

	private fun generateData_Controller(
		session: Session,
		node: Node,
		parentDev: Dev,
		account: Account?
	): DevCreationTemplateDataResult {

		LicenseFacade.verifyDevPlatform(DevPlatform.ZK_OMNI, account)

		StringFormatter.INSTANCE(language)

		val result = ArrayList<Any>()
		result.addAll(missingBioCredTemplates(session, account))

		// Supplies a name only when the params did not give the controller one.
		val namer = DevNamer(session)

		// controller parent
		val cParent = Controller()
		cParent.devConfig.devCreationTemplateType = devCreationTemplateParams.type
		devCreationTemplateParams.applyTo(cParent, session)
		cParent.isEnabled = true
		if (cParent.name == null) {
			namer.setSimpleName(cParent)
		}
		cParent.devMod = DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER
		cParent.devSubType = cParent.devMod.devSubType
		cParent.controllerConfig.devCreationTemplateType = devCreationTemplateParams.type
		cParent.devUse = DevUse.IO_CONTROLLER_SECONDARY
		cParent.devSubType = DevSubType.IO_CONTROLLER_INTEGRATION
		cParent.physicalParent = parentDev
		cParent.node = node
		cParent.account = account

		// When the params leave the time zone unset, it is looked up for the controller, passing
		// the JVM's default zone id, and then mapped to the controller's preferred id.
		if (cParent.timeZone == null) {
			cParent.timeZone =
				SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(
					DbFacade.getTimeZone(cParent, DateTimeZone.getDefault().id))
		}
		// Defaults to observing daylight saving only when the params left this unset.
		if (cParent.ignoreDaylightSavings == null) {
			cParent.ignoreDaylightSavings = false
		}

		// The controller takes the language this template data was created with.
		cParent.controllerConfig.language = this.language
		cParent.controllerConfig.devInitiatesConnection = false

		UniqueNameHelper.ensureNameUnique_Dev(cParent, session)
		result.add(cParent)

		return DevCreationTemplateDataResult(result)
	}

	// Returns new BIO cred templates for the formats that have no existing template
	private fun missingBioCredTemplates(session: Session, account: Account?): List<CredTemplate> {

		val result = ArrayList<CredTemplate>()

		// For a format whose string form is FACE_ZK_ACCESS, the tag looked up is
		// BIO_FACE_ZK_ACCESS.
		for ((templateFormat, photoFormat) in BIO_FORMATS) {

			val tag = "BIO_$templateFormat"

			// With no account the tag is looked up without an account filter; otherwise it is
			// looked up within that account.
			val existing: CredTemplate? =
				if (account == null) {
					DbFacade.findCredTemplateByTag(session, tag)
				} else {
					DbFacade.findCredTemplateByTagAndAccount(session, tag, account.unid)
				}

			// Only formats with no existing template get a new one, so repeated runs against the
			// same account add no duplicates once the templates are stored.
			if (existing == null) {
				logger.info("Creating CredTemplate " + tag + " for ZK Omni, existing not found")
				result.add(CommonCredTemplates.BIO(templateFormat, photoFormat))
			}
		}
		return result
	}

	/**
	 * Holds the biometric format pairs that both creation paths check for credential templates.
	 */
	companion object {

		// template format to photo format
		private val BIO_FORMATS = listOf(
			Pair(BioFormat.FACE_ZK_ACCESS, BioFormat.FACE_JPEG),
			Pair(BioFormat.PALM_ZK_ACCESS, BioFormat.PALM_JPEG)
		)
	}
}
