package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.sync.SyncActionType
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.HolidayDelete
import z9.drivers.zkteco.omni.om.records.MulCardCredApiUpdate
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete
import z9.drivers.zkteco.omni.om.records.TimeZone
import z9.drivers.zkteco.omni.om.records.TimeZoneDelete
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.drivers.zkteco.omni.om.records.WGFormatDelete
import z9.meta.intermediate.ObjRef
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.dev.types.Door
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

/**
 * Builds replies to a door's getrequest polls from pending device commands and queued sync
 * changes.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

	// sync object types this driver processes, in the order they are processed

	private val syncObjTypes: Array<SyncObjType>

	// sync object sub types this driver accepts

	private val syncObjSubTypes: Set<SyncObjSubType>

	// max sync state elements taken per poll for each sync object type

	private val maxChanges: Map<SyncObjType, Int>

	// soft wall-time budget for assembling a single getrequest reply
	private var getRequestAssemblyBudgetMs: Long

	/**
	 * Answers one device poll with a single kind of payload. The order is: pending get options,
	 * set options, clock, static state, control device, upgrade, multicard, first card and
	 * reconcile, then a batch built from queued sync changes, otherwise "OK". Each pending item is
	 * cleared before it is written, so this method never sends it twice.
	 */
	private fun doHandleGetRequest(
		ctx: Context,
		session: Session,
		door: Door,
		doorState: DoorState,
		logPrefix: String,
	) {

		if (logger.isTraceEnabled) {
			logger.trace(logPrefix + "doHandleGetRequest")
		}

		var result = ""

		// first, if we have an pending get options command, send it, and return

		var pendingGetOptionsCommand: GetOptionsCommand? = doorState.pendingGetOptionsCommand
		if (pendingGetOptionsCommand != null) {
			doorState.pendingGetOptionsCommand = null
			logger.info(logPrefix + "doHandleGetRequest: pendingGetOptionsCommand=" + pendingGetOptionsCommand)
			val commandId = doorState.commandId
			doorState.commandId = commandId + 1
			pendingGetOptionsCommand.commandId = commandId
			result = pendingGetOptionsCommand.toCommandString()
			logger.info(logPrefix + "doHandleGetRequest:\n" + redactForLogging(result))
			ctx.status(200).result(result)
			return
		}

		// second, if we have an pending set options command, send it, and return

		val pendingSetOptionsCommand: SetOptionsCommand? = doorState.pendingSetOptionsCommand
		if (pendingSetOptionsCommand != null) {
			doorState.pendingSetOptionsCommand = null
			logger.info(logPrefix + "doHandleGetRequest: pendingSetOptionsCommand=" + pendingSetOptionsCommand)
			val commandId = doorState.commandId
			doorState.commandId = commandId + 1
			pendingSetOptionsCommand.commandId = commandId
			// Only a set options command carrying Door1VerifyType is reported to the door mode
			// confirmation, keyed by its command id.
			if (pendingSetOptionsCommand.param.contains("Door1VerifyType=")) {
				doorState.doorModeConfirmation.setOptionsSent(pendingSetOptionsCommand.commandId)
			}
			result = pendingSetOptionsCommand.toCommandString()
			logger.info(logPrefix + "doHandleGetRequest:\n" + redactForLogging(result))
			ctx.status(200).result(result)
			return
		}

		// set the device's clock

		if (doorState.pendingClockSync) {
			doorState.pendingClockSync = false
			val commandId = doorState.commandId
			doorState.commandId = commandId + 1
			val clockCommand = SetOptionsCommand(
				commandId,
				DeviceClock.setDateTimeParam(System.currentTimeMillis())
			)
			result = clockCommand.toCommandString()
			logger.info(logPrefix + "doHandleGetRequest: clock:\n" + result)
			ctx.status(200).result(result)
			return
		}

		// next, send the next queued static state change, if any

		val staticStateSent = doorState.staticState.next(
			{
				val commandId = doorState.commandId
				doorState.commandId = doorState.commandId + 1
				commandId
			}
		)
		if (staticStateSent != null) {

			// staticStateSent.last tells the door mode confirmation whether this is the final
			// queued static state command.
			doorState.doorModeConfirmation.staticStateSent(staticStateSent.commandId, staticStateSent.last)

			// remember the device event this static state command should produce

			val deviceEvent = DoorStaticState.deviceEventFor(staticStateSent.param)
			if (deviceEvent != null) {
				doorState.expectedDeviceEvents.expect(deviceEvent, staticStateSent.commandId, System.currentTimeMillis())
			}

			val sc = ControlDeviceCommand(
				staticStateSent.commandId,
				staticStateSent.param,
			)
			result = sc.toCommandString()
			logger.info(logPrefix + "doHandleGetRequest: static state:\n" + result)
			ctx.status(200).result(result)
			return
		}

		// third, if we have a pending ControlDeviceCommand command, send it, and return

		var pendingControlDeviceCommand = doorState.pendingControlDeviceCommand
		if (pendingControlDeviceCommand != null) {
			doorState.pendingControlDeviceCommand = null
			logger.info(logPrefix + "doHandleGetRequest: pendingControlDeviceCommand=" + pendingControlDeviceCommand)
			val commandId = doorState.commandId
			doorState.commandId = commandId + 1
			pendingControlDeviceCommand.commandId = commandId
			result = pendingControlDeviceCommand.toCommandString()
			logger.info(logPrefix + "doHandleGetRequest:\n" + redactForLogging(result))
			ctx.status(200).result(result)
			return
		}

		// next, if we have an pending upgrade command, send it, and return

		var pendingUpgradeCommand = doorState.pendingUpgradeCommand
		if (pendingUpgradeCommand != null) {
			doorState.pendingUpgradeCommand = null
			val commandId = doorState.commandId
			doorState.commandId = commandId + 1
			pendingUpgradeCommand.commandId = commandId
			doorState.lastIssuedUpgradeCommand = pendingUpgradeCommand
			logger.info(logPrefix + "doHandleGetRequest: pendingUpgradeCommand=" + pendingUpgradeCommand)
			result = pendingUpgradeCommand.toCommandString()
			logger.info(logPrefix + "doHandleGetRequest:\n" + result)
			ctx.status(200).result(result)
			return
		}

		// send queued multicard commands as they are

		val pendingMultiMCardCommands = doorState.pendingMultiMCardCommands
		if (pendingMultiMCardCommands != null) {
			doorState.pendingMultiMCardCommands = null
			logger.info(logPrefix + "doHandleGetRequest: pendingMultiMCardCommands (" + pendingMultiMCardCommands.length + " chars)")
			logger.info(logPrefix + "doHandleGetRequest:\n" + redactForLogging(pendingMultiMCardCommands))
			ctx.status(200).result(pendingMultiMCardCommands)
			return
		}

		// send queued first card commands as they are

		val pendingFirstCardCommands = doorState.pendingFirstCardCommands
		if (pendingFirstCardCommands != null) {
			doorState.pendingFirstCardCommands = null
			logger.info(logPrefix + "doHandleGetRequest: pendingFirstCardCommands (" + pendingFirstCardCommands.length + " chars)")
			logger.info(logPrefix + "doHandleGetRequest:\n" + redactForLogging(pendingFirstCardCommands))
			ctx.status(200).result(pendingFirstCardCommands)
			return
		}

		// send queued reconcile commands as they are

		val pendingReconcileCommands = doorState.pendingReconcileCommands
		if (pendingReconcileCommands != null) {
			doorState.pendingReconcileCommands = null
			logger.info(logPrefix + "doHandleGetRequest: pendingReconcileCommands:\n" + pendingReconcileCommands)
			ctx.status(200).result(pendingReconcileCommands)
			return
		}

		// if we get here, we need to build a new set of commands from queued changes

		val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
		val taskElements = ArrayList<ApiSyncTaskElement>()
		var count = 0
		// These sets are shared by every sync object type in this poll. They keep multicard
		// holders and revoked pins from being repeated within one batch.
		val seenMulCardCredHolderUnids = LinkedHashSet<Int>()
		val seenMulCardMainCardHolderUnids = LinkedHashSet<Int>()
		val revokedPinsThisBatch = LinkedHashSet<String>()

		// a pending user reconcile queues a user table query whose reply is untracked

		if (doorState.userReconcilePending) {
			doorState.userReconcilePending = false
			// The flag is cleared here, and the query takes its id from the builder, so the id
			// counts toward the command id write-back.
			doorState.untrackedCommandIds().add(commandBuilder.query("user").commandId)
		}

		// bound the time spent assembling one getrequest reply

		val assemblyDeadline = System.currentTimeMillis() + getRequestAssemblyBudgetMs
		var elementsProcessed = 0
		var budgetSpent = false

		syncObjTypeLoop@ for (syncObjType in syncObjTypes) {

			if (logger.isTraceEnabled) {
				logger.trace(doorState.logPrefix + "doHandleGetRequest: checking " + syncObjType)
			}

			val pojoClass: Class<*> = syncObjType.domainClass
			// -1 is passed to the tracker when maxChanges has no entry for the type.
			var max: Int = if (maxChanges.containsKey(syncObjType)) {
				maxChanges[syncObjType]!!
			} else {
				-1
			}

			val linkedSyncObjTypes = buildLinkedSyncObjSubTypes(syncObjType)
			val syncObjTypeSyncStateElements = if (linkedSyncObjTypes.isEmpty().not()) {
				doorState.syncStateTracker.getSyncStateElements_ToProcess_WithLinked(
					session,
					syncObjType,
					linkedSyncObjTypes,
					max
				)!!
			} else {
				doorState.syncStateTracker.getSyncStateElements_ToProcess(
					session,
					syncObjType,
					max
				)!!
			}

			// The tracker's map must hold INSERT, UPDATE and DELETE entries, even empty ones, or
			// these !! throw.
			val syncStateElements_Insert = syncObjTypeSyncStateElements[SyncActionType.INSERT]!!
			val syncStateElements_Update = syncObjTypeSyncStateElements[SyncActionType.UPDATE]!!
			val syncStateElements_Delete = syncObjTypeSyncStateElements[SyncActionType.DELETE]!!

			// Within one type, inserts go first, then updates, then deletes. Across types, the
			// order of syncObjTypes decides.
			val pojoSyncStateElements = ArrayList<SyncStateElement>()
			pojoSyncStateElements.addAll(syncStateElements_Insert)
			pojoSyncStateElements.addAll(syncStateElements_Update)
			pojoSyncStateElements.addAll(syncStateElements_Delete)

			val pojoSyncStateElementsSize = pojoSyncStateElements.size
			if (pojoSyncStateElementsSize > 0) {
				if (logger.isDebugEnabled) {
					logger.debug(
						doorState.logPrefix + "doHandleGetRequest: " +
								"SyncStateElement syncObjType=" + syncObjType + " count: " +
								"insert=" + syncStateElements_Insert.size + " " +
								"update=" + syncStateElements_Update.size + " " +
								"delete=" + syncStateElements_Delete.size + " " +
								"total=" + pojoSyncStateElementsSize
					)
				}
			} else {
				if (logger.isTraceEnabled) {
					logger.trace(
						doorState.logPrefix + "doHandleGetRequest: " +
								"SyncStateElement syncObjType=" + syncObjType + " count: " +
								"insert=" + syncStateElements_Insert.size + " " +
								"update=" + syncStateElements_Update.size + " " +
								"delete=" + syncStateElements_Delete.size + " " +
								"total=" + pojoSyncStateElementsSize
					)
				}
			}

			// Privilege changes skip the per-element loop. They do not count toward
			// elementsProcessed and are not checked against the assembly deadline.
			if (syncObjType == SyncObjType.PRIV) {

				// privilege changes are applied as one batch

				if (pojoSyncStateElementsSize > 0) {
					applyPrivChanges(doorState, session, pojoSyncStateElements)
				}

				continue
			}

			// process the sse, the pojo, maybe a delete

			for (syncStateElement in pojoSyncStateElements) {

				// once the assembly budget is spent, leave the rest for the next poll

				if (elementsProcessed > 0 && System.currentTimeMillis() >= assemblyDeadline) {
					budgetSpent = true
					break@syncObjTypeLoop
				}

				elementsProcessed++

				val oRaw = DbFacade.getNoCache(session, pojoClass, syncStateElement.objUnid)

				// Data layout and cred holder changes are handled before the null and filter
				// check, so a missing row is passed on to their handlers as null.
				if (syncObjType == SyncObjType.DATA_LAYOUT) {
					applyDataLayoutChange(doorState, session, syncStateElement, oRaw)

					continue
				}

				if (syncObjType == SyncObjType.CRED_HOLDER) {
					applyCredHolderChange(doorState, session, syncStateElement, oRaw, seenMulCardCredHolderUnids, revokedPinsThisBatch, taskElements)
					continue
				}

				// A missing row, or one the tracker's filters reject, is treated as a delete.
				if (oRaw != null && doorState.syncStateTracker.passesFilters(oRaw)) {
					var update = true

					// check sub types against pojo managed by this element
					var skipDueToSubType = false
					val syncObjSubType = SyncObjSubType.forObjectIfSyncObj(oRaw)
					if (syncObjSubType != null) {
						if (syncObjSubTypes.contains(syncObjSubType).not()) {
							skipDueToSubType = true
							if (logger.isDebugEnabled) {
								logger.debug(doorState.logPrefix + "skipDueToSubType=true for syncObjSubType=" + syncObjSubType)
							}
						}
					}

					val taskElement = ApiSyncTaskElement(
						syncStateElement,
						syncObjType,
						pojoClass,
						syncStateElement.objUnid,
						oRaw,
						buildSyncUpdateSpecUpdate(linkedSyncObjTypes, oRaw)
					)

					// skip a version parked after repeated device rejection

					val syncUpdateSpec = taskElement.syncUpdateSpec
					// The parked check keys on the type, the unid and the spec's objVersion, which
					// is null when there is no spec.
					if (doorState.isParkedForRejection(syncObjType, syncStateElement.objUnid, syncUpdateSpec?.objVersion)) {
						update = false
						if (logger.isDebugEnabled) {
							logger.debug(
								doorState.logPrefix + "doHandleGetRequest: " +
										"${pojoClass.simpleName}: skipping " +
										"unid=${syncStateElement.objUnid}, parked after repeated device rejection"
							)
						}
					}

					// The || chain short-circuits, so holdOrSettleHybridBio runs only when the
					// element is not parked and passes the sub-type, filter and bio-access checks.
					// Reordering these calls changes which of them run for an element.
					if (update && (skipDueToSubType || skipDueToFilter(doorState, oRaw) ||
						skipBioWithoutDeviceAccess(doorState, oRaw) ||
						holdOrSettleHybridBio(doorState, session, oRaw, taskElement))) {
						// skip adding this one
						update = false
					}

					if (update) {
						try {

							if (logger.isDebugEnabled) {
								logger.debug(
									doorState.logPrefix + "doHandleGetRequest: " +
											"${pojoClass.simpleName}: adding ${ObjRef(pojoClass, oRaw)}"
								)
							}

							domain2ApiUpdate(doorState, taskElement, session, seenMulCardCredHolderUnids, seenMulCardMainCardHolderUnids)

							count++

							if (syncObjType == SyncObjType.CRED) {
								// Bio deletes for an invalid cred are added only after its update
								// converted without an exception.
								addBioDeletesForInvalidCred(doorState, session, oRaw as Cred, taskElements)
							}

						} catch (e: UnconvertableDomainObjectException) {

							// SkipDomainObjectException is expected and logged at debug. Any other
							// conversion failure is logged as a warning.
							if (e is SkipDomainObjectException) {
								if (logger.isDebugEnabled) {
									logger.debug(
										doorState.logPrefix + "doHandleGetRequest: " +
												"${pojoClass.simpleName}: SkipDomainObjectException for ${ObjRef(oRaw)}: $e"
									)
								}
							} else {
								logger.warn(
									doorState.logPrefix + "doHandleGetRequest: " +
											"${pojoClass.simpleName}: UnconvertableDomainObjectException for ${ObjRef(oRaw)}: $e"
								)
							}

							// a cred that can't be converted is revoked once it
							// no longer grants access to the door

							if (syncObjType == SyncObjType.CRED) {
								val credNoMulCard = oRaw as Cred
								// The task element is never added for this cred, because both
								// branches end in continue. While the cred still grants door
								// access, only its bio deletes are queued.
								if (doorState.domain2ZkOmni.grantsDoorAccess(credNoMulCard)) {
									addBioDeletesForInvalidCred(doorState, session, credNoMulCard, taskElements)
									continue
								}
								// revocation walkthrough in addCredRevocationCommands
								val credRevoke = buildSyncUpdateSpecUpdate(linkedSyncObjTypes, credNoMulCard)
								// The REVOKED tag marks this spec as a revocation rather than a
								// normal update.
								credRevoke.remoteTag = "REVOKED"
								addCredRevocation(doorState, session, syncStateElement, pojoClass, credNoMulCard, credRevoke, revokedPinsThisBatch, taskElements)
								continue
							}

							// settle bio deletes that need no device command

							if (syncObjType == SyncObjType.BIO_SAMPLE_DATA) {
								if (settleBioDeleteNotSent(doorState, session, syncStateElement)) {
									continue
								}
								if (settleBioDeleteSharingDeviceRow(doorState, session, syncStateElement)) {
									continue
								}
							}

							// collect the delete information and continue

							try {

								if (logger.isDebugEnabled) {
									logger.debug(
										doorState.logPrefix + "doHandleGetRequest: " +
												"${pojoClass.simpleName}: adding delete unid=${syncStateElement.objUnid}"
									)
								}

								val taskElementDelete = ApiSyncTaskElement(
									syncStateElement,
									syncObjType,
									pojoClass,
									syncStateElement.objUnid,
									null,
									null
								)

								domain2ApiDelete(doorState, taskElementDelete, session)

								// the delete travels on the update's task element

								taskElement.apiDelete = taskElementDelete.apiDelete

								count++

							} catch (e: UnconvertableDomainObjectException) {

								if (e is SkipDomainObjectException) {
									logger.info(
										doorState.logPrefix + "doHandleGetRequest: " +
												"${pojoClass.simpleName}: adding delete: " +
												"SkipDomainObjectException for unid=${syncStateElement.objUnid}: $e"
									)
								} else {
									logger.warn(
										doorState.logPrefix + "doHandleGetRequest: " +
												"${pojoClass.simpleName}: adding delete: " +
												"UnconvertableDomainObjectException for unid=${syncStateElement.objUnid}: $e"
									)
								}
							}
						}
					}

					// Parked or skipped elements are still collected. Without apiUpdate or
					// apiDelete they yield no commands below.
					taskElements.add(taskElement)

				} else {

					// a cred that is gone or filtered out is revoked

					if (syncObjType == SyncObjType.CRED) {
						val spec = SyncUpdateSpec.buildDelete(pojoClass, syncStateElement.objUnid)
						addCredRevocation(doorState, session, syncStateElement, pojoClass, null, spec, revokedPinsThisBatch, taskElements)
						continue
					}

					if (syncObjType == SyncObjType.BIO_SAMPLE_DATA) {
						if (settleBioDeleteNotSent(doorState, session, syncStateElement)) {
							continue
						}
						if (settleBioDeleteSharingDeviceRow(doorState, session, syncStateElement)) {
							continue
						}
					}

					// no pojo, just collect the delete information and continue

					val taskElement = ApiSyncTaskElement(
						syncStateElement,
						syncObjType,
						pojoClass,
						syncStateElement.objUnid,
						null,
						SyncUpdateSpec.buildDelete(pojoClass, syncStateElement.objUnid)
					)

					logger.info(doorState.logPrefix + "doHandleGetRequest: " +
							"${pojoClass.simpleName}: adding delete unid=${syncStateElement.objUnid}")

					try {

						if (logger.isDebugEnabled) {
							logger.debug(
								doorState.logPrefix + "doHandleGetRequest: " +
										"${pojoClass.simpleName}: adding delete unid=${syncStateElement.objUnid}"
							)
						}

						domain2ApiDelete(doorState, taskElement, session)

						count++

					} catch (e: UnconvertableDomainObjectException) {

						if (e is SkipDomainObjectException) {
							logger.info(
								doorState.logPrefix + "doHandleGetRequest: " +
										"${pojoClass.simpleName}: adding delete: " +
										"SkipDomainObjectException for unid=${syncStateElement.objUnid}: $e"
							)
						} else {
							logger.warn(
								doorState.logPrefix + "doHandleGetRequest: " +
										"${pojoClass.simpleName}: adding delete: " +
										"UnconvertableDomainObjectException for unid=${syncStateElement.objUnid}: $e"
							)
						}
					}

					taskElements.add(taskElement)
				}
			}

			if (logger.isTraceEnabled) {
				logger.trace(doorState.logPrefix + "doHandleGetRequest: " +
						"${pojoClass.simpleName}: taskElements.size=${taskElements.size} count=$count")
			}

		}

		// turn the collected task elements into device commands

		for (taskElement in taskElements) {

			// cred revocations build their own commands
			val credRevocation = taskElement.apiDelete as? CredRevocation
			// A revocation is found through the apiDelete slot and is handled before any apiUpdate
			// check.
			if (credRevocation != null) {
				addCredRevocationCommands(doorState, commandBuilder, credRevocation, taskElement.syncUpdateSpec!!)
				continue
			}

			// When both apiUpdate and apiDelete are set, only the update commands are built.
			val commands = if (taskElement.apiUpdate != null) {

				when(taskElement.syncObjType) {

					SyncObjType.HOL_TYPE -> {
						// no commands for holiday types
						emptyList()
					}

					SyncObjType.HOL -> {

						// The cast checks only that this is a List, because of generic type
						// erasure. A wrong element type fails later, inside update.
						val apiUpdate = taskElement.apiUpdate as? List<Holiday> ?: emptyList()
						apiUpdate.map { cmdObject ->
							commandBuilder.update(cmdObject)
						}
					}

					SyncObjType.SCHED -> {
						val apiUpdate = taskElement.apiUpdate as TimeZone
						listOf(commandBuilder.update(apiUpdate))
					}

					// A UserTuple update yields a list of commands, not a single one.
					SyncObjType.CRED_HOLDER -> {
						commandBuilder.update(taskElement.apiUpdate as UserTuple)
					}

					SyncObjType.CRED -> {
						when (val apiUpdate = taskElement.apiUpdate) {

							is UserTuple -> {
								commandBuilder.update(apiUpdate)
							}

							is MulCardCredApiUpdate -> {
								val cmds = mutableListOf<TableRecordCommand>()
								apiUpdate.userTuple?.let {
									cmds.addAll(commandBuilder.update(it))
								}
								apiUpdate.mulCardUser?.let {
									cmds.add(commandBuilder.update(it))
								}
								cmds.toList()
							}

							else -> {
								// This throw leaves the handler before the counter is written back
								// below.
								throw IllegalStateException("Unexpected apiUpdate type for CRED: ${apiUpdate?.javaClass?.name}")
							}
						}
					}

					SyncObjType.BIO_SAMPLE_DATA -> {
						when (val apiUpdate = taskElement.apiUpdate) {

							is TemplateV10ApiUpdate -> {
								listOf(commandBuilder.update(apiUpdate))
							}

							is BioPhotoApiUpdate -> {
								listOf(commandBuilder.update(apiUpdate))
							}

							is BioDataApiUpdate -> {
								listOf(commandBuilder.update(apiUpdate))
							}

							else -> {
								logger.warn(logPrefix + "doHandleGetRequest: BIO_SAMPLE_DATA apiUpdate is not TemplateV10ApiUpdate / BioPhotoApiUpdate / BioDataApiUpdate: ${apiUpdate?.javaClass}")
								emptyList()
							}
						}
					}

					SyncObjType.DATA_FORMAT -> {
						when (val apiUpdate = taskElement.apiUpdate) {
							is WGFormat -> {
								listOf(commandBuilder.update(apiUpdate))
							}
							else -> {
								logger.warn(logPrefix + "doHandleGetRequest: DATA_FORMAT apiUpdate is not WGFormat: ${apiUpdate?.javaClass}")
								emptyList()
							}
						}
					}

					else -> {
						logger.warn(logPrefix + "doHandleGetRequest: unhandled SyncObjType: ${taskElement.syncObjType}")
						emptyList()
					}
				}
			} else if (taskElement.apiDelete != null) {

				when(taskElement.syncObjType) {

					SyncObjType.HOL_TYPE -> {
						// no commands for holiday types
						emptyList()
					}

					SyncObjType.HOL -> {
						val apiDelete = taskElement.apiDelete as? List<HolidayDelete> ?: emptyList()
						// delete may return null for a holiday; mapNotNull drops those.
						apiDelete.mapNotNull { cmdObject ->
							commandBuilder.delete(cmdObject)
						}
					}

					SyncObjType.SCHED -> {
						val cmd = commandBuilder.delete(taskElement.apiDelete as TimeZoneDelete)
						if (cmd != null) listOf(cmd) else emptyList()
					}

					SyncObjType.BIO_SAMPLE_DATA -> {
						when (val apiDelete = taskElement.apiDelete) {

							is TemplateV10Delete -> {
								val cmd = commandBuilder.delete(apiDelete)
								if (cmd != null) listOf(cmd) else emptyList()
							}

							is BioPhotoDelete -> {
								val cmd = commandBuilder.delete(apiDelete)
								if (cmd != null) listOf(cmd) else emptyList()
							}

							is BioDataDelete -> {
								val cmd = commandBuilder.delete(apiDelete)
								if (cmd != null) listOf(cmd) else emptyList()
							}

							else -> {
								logger.warn(logPrefix + "doHandleGetRequest: BIO_SAMPLE_DATA apiDelete is not TemplateV10Delete / BioPhotoDelete / BioDataDelete: ${apiDelete?.javaClass}")
								emptyList()
							}
						}
					}

					SyncObjType.DATA_FORMAT -> {
						when (val apiDelete = taskElement.apiDelete) {
							is WGFormatDelete -> {
								listOf(commandBuilder.delete(apiDelete))
							}
							else -> {
								logger.warn(logPrefix + "doHandleGetRequest: DATA_FORMAT apiDelete is not WGFormatDelete: ${apiDelete?.javaClass}")
								emptyList()
							}
						}
					}

					else -> {
						logger.warn(logPrefix + "doHandleGetRequest: unhandled SyncObjType: ${taskElement.syncObjType}")
						emptyList()
					}
				}
			} else {
				emptyList()
			}

			// userauthorize deletes are untracked and recorded as authorization
			// replacements; every other command maps to the task's sync update spec
			if (commands.isNotEmpty()) {
				// Writes to syncUpdateSpecsByCommandId happen under the map's own monitor, so any
				// reader of the map must take the same lock.
				synchronized(doorState.syncUpdateSpecsByCommandId) {
					taskElement.syncUpdateSpec?.let { spec ->
						for (command in commands) {
							// A userauthorize DELETE gets no sync update spec, so its reply
							// settles nothing. Its id is only recorded as untracked and as an
							// authorization replacement.
							if (command.tableName == "userauthorize" && command.operation == "DELETE") {
								doorState.untrackedCommandIds().add(command.commandId)
								doorState.authorizationReplacementCommandIds().add(command.commandId)
							} else {
								doorState.syncUpdateSpecsByCommandId[command.commandId] = spec
							}
						}
					}
				}
			}
		}

		// Write the builder's counter back so the next poll continues after every id handed out
		// here, including the user query id.
		doorState.commandId = commandBuilder.commandId

		// An empty builder means nothing was queued, and not even a user query was added.
		if (commandBuilder.commands.isEmpty()) {
			if (logger.isTraceEnabled) {
				logger.trace(logPrefix + "doHandleGetRequest: no commands to send")
			}
			result = "OK"
			if (logger.isTraceEnabled) {
				logger.trace(logPrefix + "doHandleGetRequest: " + result)
			}
			ctx.status(200).result(result)
			return
		}

		logger.info(
			logPrefix + "doHandleGetRequest: sending ${commandBuilder.commands.size} commands from " +
					"$elementsProcessed sync changes" + (if (budgetSpent) ", the rest on the next poll" else "")
		)

		for (command in commandBuilder.commands) {
			logger.info(" " + redactForLogging(command.toString()))
		}

		result = commandBuilder.build()
		logger.info(logPrefix + "doHandleGetRequest:\n" + redactForLogging(result))

		ctx.status(200).result(result)
	}

}
