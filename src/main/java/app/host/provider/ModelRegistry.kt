/*
 * Serves the provider and model catalogue with a runtime overlay, runs keyed provider and model
 * actions, picks the model an agent run uses, and opens chat streams. Reads pass through
 * runtimeProvider and runtimeModel. These mark providers disabled or unavailable when their type
 * is unsupported or their credential is missing, and mark models unavailable when their provider
 * cannot route. Each mutation validates its idempotency key, builds a fingerprint, and asks
 * ProviderActionRepository for a replay or a durable commit; it broadcasts an event only for a
 * fresh result that changed something. Test and Refresh claim a provider in memory under
 * providerActionCoordinator before calling the external adapter, and release that claim in a
 * finally block. Chat paths call chatExecution, which checks the prompt, model, provider and
 * credential again and hands back a cached adapter.
 */
package app.host.provider

import app.host.account.PersonalExecutionDeniedException
import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.DurableActionAdmission
import app.host.persistence.DurableModelTestAdmission
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelEnabledPersistenceResult
import app.host.persistence.ModelUpsert
import app.host.persistence.ProviderActionRepository
import app.host.persistence.ProviderMutationPersistenceResult
import app.host.persistence.ProviderRepository
import app.host.security.SecretScrubGuard
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelDefinitionDto
import app.shared.contracts.http.ProviderDto
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.RefreshProviderRequest
import app.shared.contracts.http.RefreshProviderResult
import app.shared.contracts.http.RemoveProviderRequest
import app.shared.contracts.http.RemoveProviderResponse
import app.shared.contracts.http.SetModelEnabledRequest
import app.shared.contracts.http.SetModelEnabledResponse
import app.shared.contracts.http.SetProviderEnabledRequest
import app.shared.contracts.http.SetProviderEnabledResponse
import app.shared.contracts.http.TestModelRequest
import app.shared.contracts.http.TestModelResult
import app.shared.contracts.http.TestProviderRequest
import app.shared.contracts.http.TestProviderResult

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject

import kotlin.time.TimeSource

/**
 * The host side of the model registry. It combines:
 *
 *  - the provider/model catalogue read from the provider repository, with a runtime health and
 *    credential overlay,
 *  - the cached [ModelProviderAdapter]s for configured providers,
 *  - the agent→model resolver with explicit fallback.
 *
 * Model resolution order for an agent execution: explicit assignment, then fallback, then offline
 * fallback, then none.
 *
 * A fallback is only taken from the agent's configured fallback or offline model; when none of
 * them satisfies the request the result is a named [ResolvedModel.None].
 */
class ModelRegistry(
    private val providerRepository: ProviderRepository,
    private val assignments: ModelAssignmentRepository,
    private val factory: ModelProviderFactory,
    private val broadcaster: RealtimeBroadcaster,
    private val personalExecutionAdmission: suspend (ProviderDto) -> Unit,
    private val credentialAvailable: (String) -> Boolean = { false },
    private val actionRepository: ProviderActionRepository = ProviderActionRepository(providerRepository),
    private val modelTestTimeoutMillis: Long = 30_000,
) {
    // A timeout of zero or less would make withTimeoutOrNull return null at once, so every model
    // test would report a timeout; construction fails instead.
    init {
        require(modelTestTimeoutMillis > 0) { "model test timeout must be positive" }
    }

    // One cache entry per provider id. The adapter is reused only while both the configuration
    // built from the provider and its revision equal the ones it was created with.
    private data class CachedAdapter(
        val configuration: ProviderConfig,
        val revision: Long,
        val adapter: ModelProviderAdapter,
    )

    // Keyed by provider id. It is a ConcurrentHashMap so adapterFor can replace entries atomically
    // with compute, even though it is called outside the coordinator lock.
    private val adapters = ConcurrentHashMap<String, CachedAdapter>()
    // Monitor that guards both active-action maps and the enable and remove mutations. Because it
    // is one lock for all providers, a Test or Refresh claim never interleaves with a catalogue
    // change.
    private val providerActionCoordinator = Any()
    // Maps a durable action storage key to the owner token that claimed it in this process.
    // providerAdmissionResult uses it to tell a Pending action that is still running here from one
    // that never finalized.
    private val activeProviderActionOwners = mutableMapOf<String, String>()
    // Maps a provider id to the storage key of its running Test or Refresh. It holds at most one
    // entry per provider, so a second action on the same provider is turned away.
    private val activeProviderActions = mutableMapOf<String, String>()

    /** Record of the explicit fallback used to satisfy a request. */
    data class FallbackRecord(
        val fromModelRowId: String,
        val toModelRowId: String,
        val reason: String,
    )

    /** Result of resolving a model for a specific agent execution. */
    sealed class ResolvedModel {
        /**
         * modelRowId is the catalogue row id, and modelId is the provider's own model name passed
         * to the adapter. fallback is null when the primary model was used.
         */
        data class Resolved(
            val modelRowId: String,
            val modelId: String,
            val displayName: String,
            val executionLocation: ExecutionLocation,
            val fallback: FallbackRecord?,
        ) : ResolvedModel()

        /**
         * Carries a readable reason instead of throwing, so callers can report why no model was
         * chosen.
         */
        data class None(val reason: String) : ResolvedModel()
    }

    /** Result of the guarded provider-catalogue transaction. */
    sealed class ProviderRemovalResult {
        /**
         * credentialRef is taken from the persisted removal result. replayed is true when the key
         * matched an earlier removal with the same fingerprint.
         */
        data class Removed(
            val storageKey: String,
            val response: RemoveProviderResponse,
            val credentialRef: String?,
            val replayed: Boolean,
        ) : ProviderRemovalResult()

        /**
         * Returned before any storage call when a Test or Refresh on the same provider holds the
         * in-memory claim.
         */
        data object Busy : ProviderRemovalResult()

        /**
         * Built from the details of a persistence failure whose code is ASSIGNED.
         */
        data class Blocked(val assignedModelIds: List<String>) : ProviderRemovalResult()

        /**
         * Covers validation errors, idempotency conflicts and any other persistence failure, each
         * with its own code.
         */
        data class Rejected(val code: String, val message: String) : ProviderRemovalResult()
    }

    /**
     * Result of a keyed registry action. Replayed responses are not broadcast again, so retrying
     * the same request cannot duplicate externally visible state changes.
     */
    sealed class ActionResult<out T> {
        /**
         * When replayed is true the value came from an earlier request with the same key and
         * fingerprint.
         */
        data class Ok<T>(val value: T, val replayed: Boolean) : ActionResult<T>()
        data class Failure(val code: String, val message: String) : ActionResult<Nothing>()
    }

    // Error codes used by ActionResult.Failure and ProviderRemovalResult.Rejected. Failures coming
    // from persistence keep their own code strings, which are passed through unchanged.
    object Errors {
        const val VALIDATION = "VALIDATION"
        const val NOT_FOUND = "NOT_FOUND"
        const val IDEMPOTENCY_CONFLICT = "IDEMPOTENCY_CONFLICT"
        const val STALE_MODEL = "STALE_MODEL"
        const val STALE_PROVIDER = "STALE_PROVIDER"
        const val ASSIGNED = "ASSIGNED"
        /**
         * Means another Test or Refresh holds the provider, or the original action under this key
         * is still running in this process.
         */
        const val ACTION_IN_PROGRESS = "ACTION_IN_PROGRESS"
        /**
         * Means a durable record for the key exists but never finalized, and no in-process claim
         * owns it.
         */
        const val ACTION_OUTCOME_UNKNOWN = "ACTION_OUTCOME_UNKNOWN"
        const val UNAVAILABLE = "UNAVAILABLE"
    }

    // Every provider passes through runtimeProvider, so the list reflects current factory support
    // and credential presence, not only the stored fields.
    fun listProviders(): List<ProviderDto> = providerRepository.listProviders().map(::runtimeProvider)

    fun provider(id: String): ProviderDto? = providerRepository.provider(id)?.let(::runtimeProvider)

    // runtimeModel reads each model's provider again to apply the overlay, so this costs one
    // provider read per model.
    fun listModels(): List<ModelDefinitionDto> =
        providerRepository.listModels().map(::runtimeModel)

    fun model(id: String): ModelDefinitionDto? =
        providerRepository.model(id)?.let(::runtimeModel)

    /** Returns why [modelId] cannot currently be assigned or executed, or null when it can. */
    fun modelAssignmentFailure(modelId: String): String? {
        // The checks run in a fixed order and the first one that fails supplies the reason. For
        // example, a disabled provider with a disabled model reports only "provider is disabled".
        val model = model(modelId) ?: return "model is not registered"
        val provider = providerRepository.provider(model.providerId)?.let(::runtimeProvider)
            ?: return "provider is not configured"
        return when {
            !provider.enabled -> "provider is disabled"
            !model.enabled -> "model is disabled"
            !factory.supports(provider.type) -> unavailableReason(provider.type)
            // Only an explicit false fails this check. A null value means the provider has no
            // credentialRef to look up.
            provider.credentialAvailable == false -> CHANNEL_CREDENTIAL_UNAVAILABLE
            // Routable means ONLINE or DEGRADED. The model's available flag and health already
            // include the provider overlay from runtimeModel.
            model.available && model.healthStatus.isRoutable() -> null
            else -> model.failureReason ?: "model is unavailable"
        }
    }

    /** Keyed, revision-checked model visibility mutation. */
    fun setModelEnabled(id: String, request: SetModelEnabledRequest): ActionResult<SetModelEnabledResponse> {
        // All validation runs before any repository call, so a malformed request writes nothing
        // durable.
        if (request.idempotencyKey.isBlank()) return ActionResult.Failure(Errors.VALIDATION, "idempotencyKey is required")
        if (request.idempotencyKey.length > MAX_ACTION_KEY_LENGTH) {
            return ActionResult.Failure(Errors.VALIDATION, "idempotencyKey is too long")
        }
        if (request.expectedRevision < 1) {
            return ActionResult.Failure(Errors.VALIDATION, "expectedRevision must be positive")
        }
        // The fingerprint binds the key to the model id, the target state and the expected
        // revision. This lets the repository tell a retried request apart from a different request
        // sent under the same key.
        val fingerprint = actionFingerprint("model-enabled", id, request.enabled.toString(), request.expectedRevision.toString())
        val replay = actionRepository.replayModelEnabled(id, request.idempotencyKey, fingerprint)
        // Runtime availability is read only for a fresh attempt. On a replay the stored result is
        // returned, so this value stays false and is never passed on.
        val runtimeAvailable = if (replay == null) model(id)?.let { it.available && it.healthStatus.isRoutable() } == true else false
        val result = replay ?: actionRepository.setModelEnabled(
            id,
            request.idempotencyKey,
            fingerprint,
            request.expectedRevision,
            request.enabled,
            runtimeAvailable,
        )
        return when (result) {
            is ModelEnabledPersistenceResult.Ok -> {
                // Replays and requests that changed nothing are not broadcast, so retrying the
                // same key emits MODEL_UPDATED at most once.
                if (!result.replayed && result.result.changed) {
                    broadcast(
                        EventType.MODEL_UPDATED,
                        EventPayload.ModelUpdated(
                            modelId = result.result.modelId,
                            enabled = result.result.enabled,
                            available = result.result.operational,
                        ),
                    )
                }
                ActionResult.Ok(result.result, result.replayed)
            }
            is ModelEnabledPersistenceResult.Failure -> ActionResult.Failure(result.code, result.message)
            ModelEnabledPersistenceResult.IdempotencyConflict -> ActionResult.Failure(
                Errors.IDEMPOTENCY_CONFLICT,
                "idempotencyKey was already used for a different model-enabled request",
            )
        }
    }

    /** Legacy entry point; issues a fresh idempotency key against the current revision. */
    fun enableModel(id: String, enabled: Boolean) {
        // An unknown id returns silently. The ActionResult from setModelEnabled, including a
        // stale-revision failure, is not returned to the caller.
        val current = providerRepository.model(id) ?: return
        setModelEnabled(
            id,
            SetModelEnabledRequest(
                idempotencyKey = "legacy-model-enabled-${UUID.randomUUID()}",
                enabled = enabled,
                expectedRevision = current.revision,
            ),
        )
    }

    // Writes straight to the repository, with no idempotency key, revision check or broadcast.
    fun renameModel(id: String, displayOverride: String?) {
        providerRepository.setDisplayNameOverride(id, displayOverride)
    }

    fun setProviderEnabled(
        id: String,
        request: SetProviderEnabledRequest,
    ): ActionResult<SetProviderEnabledResponse> = synchronized(providerActionCoordinator) {
        // The whole body runs inside the coordinator lock, so it cannot interleave with a Test or
        // Refresh admission or with a removal.
        if (request.idempotencyKey.isBlank()) {
            return@synchronized ActionResult.Failure(Errors.VALIDATION, "idempotencyKey is required")
        }
        if (request.idempotencyKey.length > MAX_ACTION_KEY_LENGTH) {
            return@synchronized ActionResult.Failure(Errors.VALIDATION, "idempotencyKey is too long")
        }
        if (request.expectedRevision < 1) {
            return@synchronized ActionResult.Failure(Errors.VALIDATION, "expectedRevision must be positive")
        }
        val fingerprint = actionFingerprint(
            "provider-enabled",
            id,
            request.enabled.toString(),
            request.expectedRevision.toString(),
        )
        // The replay is looked up before the busy check, so a retried request still gets its
        // stored result while a Test or Refresh is running.
        val replay = actionRepository.replayProviderEnabled(id, request.idempotencyKey, fingerprint)
        if (replay == null && id in activeProviderActions) {
            return@synchronized ActionResult.Failure(
                Errors.ACTION_IN_PROGRESS,
                "provider has an active Test or Refresh action",
            )
        }
        // The provider is read only for fresh attempts. It feeds the support and credential checks
        // and supplies the type and label for the broadcast.
        val provider = if (replay == null) provider(id) else null
        // Only enabling is blocked by an unsupported type or a missing credential; disabling skips
        // both checks.
        if (provider != null && request.enabled && !factory.supports(provider.type)) {
            return@synchronized ActionResult.Failure(Errors.UNAVAILABLE, unavailableReason(provider.type))
        }
        if (provider?.credentialAvailable == false && request.enabled) {
            return@synchronized ActionResult.Failure(
                Errors.UNAVAILABLE,
                CHANNEL_CREDENTIAL_UNAVAILABLE,
            )
        }
        val result = replay ?: actionRepository.setProviderEnabled(
            id,
            request.idempotencyKey,
            fingerprint,
            request.expectedRevision,
            request.enabled,
        )
        when (result) {
            is ProviderMutationPersistenceResult.Ok -> {
                // provider is null on a replay, which is a second reason replays never broadcast.
                if (!result.replayed && result.result.changed && provider != null) {
                    broadcast(
                        EventType.PROVIDER_CONFIGURED,
                        EventPayload.ProviderConfigured(id, provider.type.name, provider.label),
                    )
                }
                ActionResult.Ok(result.result, result.replayed)
            }
            is ProviderMutationPersistenceResult.Failure ->
                ActionResult.Failure(result.code, result.message)
            ProviderMutationPersistenceResult.IdempotencyConflict -> ActionResult.Failure(
                Errors.IDEMPOTENCY_CONFLICT,
                "idempotencyKey was already used for a different provider-enabled request",
            )
        }
    }

    /** Legacy entry point; issues a fresh idempotency key against the current revision. */
    fun enableProvider(id: String, enabled: Boolean) {
        val current = providerRepository.provider(id) ?: return
        setProviderEnabled(
            id,
            SetProviderEnabledRequest(
                idempotencyKey = "legacy-provider-enabled-${UUID.randomUUID()}",
                enabled = enabled,
                expectedRevision = current.revision,
            ),
        )
    }

    /**
     * Keyed and revision-checked. [ProviderRemovalResult.Busy] means another provider action is
     * running; [ProviderRemovalResult.Blocked] lists the models still assigned.
     */
    fun removeProvider(id: String, request: RemoveProviderRequest): ProviderRemovalResult =
        synchronized(providerActionCoordinator) {
            if (request.idempotencyKey.isBlank()) {
                return@synchronized ProviderRemovalResult.Rejected(Errors.VALIDATION, "idempotencyKey is required")
            }
            // The example of a rejected request: an expectedRevision of 0 fails here before any
            // busy check or storage call.
            if (request.idempotencyKey.length > MAX_ACTION_KEY_LENGTH || request.expectedRevision < 1) {
                return@synchronized ProviderRemovalResult.Rejected(
                    Errors.VALIDATION,
                    "idempotencyKey is too long or expectedRevision is invalid",
                )
            }
            // This check comes after validation but before fingerprinting and storage. Unlike
            // setProviderEnabled, a retried removal is also answered Busy while another action
            // runs, because its replay is only found inside the repository call.
            if (id in activeProviderActions) return@synchronized ProviderRemovalResult.Busy
            val fingerprint = actionFingerprint("provider-remove", id, request.expectedRevision.toString())
            // assignments is handed to the repository so it can refuse the removal while models
            // are still assigned. That refusal comes back as the ASSIGNED failure code.
            when (
                val result = actionRepository.removeProvider(
                    id,
                    request.idempotencyKey,
                    fingerprint,
                    request.expectedRevision,
                    assignments,
                )
            ) {
                is ProviderMutationPersistenceResult.Ok -> {
                    // The cached adapter is dropped on every Ok, including replays, so a later
                    // provider with the same id builds a fresh adapter.
                    adapters.remove(id)
                    if (!result.replayed) {
                        broadcast(EventType.PROVIDER_REMOVED, EventPayload.ProviderRemoved(id))
                    }
                    ProviderRemovalResult.Removed(
                        storageKey = result.result.storageKey,
                        response = result.result.response,
                        credentialRef = result.result.credentialRef,
                        replayed = result.replayed,
                    )
                }
                is ProviderMutationPersistenceResult.Failure -> if (result.code == Errors.ASSIGNED) {
                    // details carries the ids of the models that are still assigned.
                    ProviderRemovalResult.Blocked(result.details)
                } else {
                    ProviderRemovalResult.Rejected(result.code, result.message)
                }
                ProviderMutationPersistenceResult.IdempotencyConflict -> ProviderRemovalResult.Rejected(
                    Errors.IDEMPOTENCY_CONFLICT,
                    "idempotencyKey was already used for a different provider removal request",
                )
            }
        }

    /** Legacy overload; removes at the current revision with a fresh idempotency key. */
    fun removeProvider(id: String): ProviderRemovalResult {
        // An unknown id is answered NOT_FOUND here, without reaching the keyed overload.
        val current = providerRepository.provider(id)
            ?: return ProviderRemovalResult.Rejected(Errors.NOT_FOUND, "provider not found")
        return removeProvider(
            id,
            RemoveProviderRequest("legacy-provider-remove-${UUID.randomUUID()}", current.revision),
        )
    }

    /** Calls the external provider outside the catalogue lock and commits the result in one guarded step. */
    suspend fun testProvider(
        id: String,
        request: TestProviderRequest,
    ): ActionResult<TestProviderResult> {
        // Only a blank key is rejected here; all other outcomes depend on the durable admission.
        if (request.idempotencyKey.isBlank()) {
            return ActionResult.Failure(Errors.VALIDATION, "idempotencyKey is required")
        }
        // The fingerprint has no per-request fields, so any retry on the same provider with the
        // same key matches it.
        val fingerprint = actionFingerprint("provider-test", id)
        // Admission and the in-memory claim happen together under the lock. A fresh random owner
        // token identifies this attempt.
        val admission = coordinateProviderAdmission(id, fingerprint) {
            actionRepository.admitProviderTest(id, request.idempotencyKey, fingerprint, UUID.randomUUID().toString())
        }
        // Every admission other than Claimed maps to a return value here, so the cast below only
        // ever sees Claimed.
        providerAdmissionResult<TestProviderResult>(admission)?.let { return it }
        val claimed = admission as DurableActionAdmission.Claimed
        try {
            // The provider snapshot may have been disabled, or lost its credential, since it was
            // stored. This rejects the claim durably before any external call.
            providerPreconditionFailure(claimed, fingerprint)?.let { return it }
            val health = try {
                // adapterFor sits inside the try, so a failed check or a factory error is recorded
                // as an UNAVAILABLE rejection instead of being thrown.
                val adapter = adapterFor(claimed.provider)
                adapter.checkHealth()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                return rejectProviderExecution(claimed, fingerprint, "provider test failed", HealthStatus.UNAVAILABLE)
            }
            // The detail is cut to 500 characters before it is stored, returned or broadcast.
            val detail = health.detail.take(500)
            // success is true for ONLINE or DEGRADED health.
            val result = TestProviderResult(id, health.status.isRoutable(), detail, health.latencyMs)
            val completion = actionRepository.completeProviderTest(
                claimed.storageKey,
                claimed.ownerToken,
                fingerprint,
                id,
                health.status,
                detail,
                result,
            )
            // The event is sent only when the repository reports that the stored health actually
            // changed.
            if (completion.changed) {
                broadcast(
                    EventType.PROVIDER_HEALTH_CHANGED,
                    EventPayload.ProviderHealthChanged(id, health.status.name, detail),
                )
            }
            return ActionResult.Ok(result, replayed = false)
        } finally {
            // This runs on every exit, including early returns and cancellation, so no exit path
            // leaves the provider marked busy in this process.
            releaseProviderClaim(id, claimed)
        }
    }

    /** Rediscovers the provider's models and commits them only after a successful health check and discovery. */
    suspend fun refreshProvider(
        id: String,
        request: RefreshProviderRequest,
    ): ActionResult<RefreshProviderResult> {
        if (request.idempotencyKey.isBlank()) {
            return ActionResult.Failure(Errors.VALIDATION, "idempotencyKey is required")
        }
        // As in testProvider, the fingerprint holds only the provider id, so it matches any retry
        // under the same key.
        val fingerprint = actionFingerprint("provider-refresh", id)
        val admission = coordinateProviderAdmission(id, fingerprint) {
            actionRepository.admitProviderRefresh(
                id,
                request.idempotencyKey,
                fingerprint,
                UUID.randomUUID().toString(),
            )
        }
        providerAdmissionResult<RefreshProviderResult>(admission)?.let { return it }
        val claimed = admission as DurableActionAdmission.Claimed
        try {
            providerPreconditionFailure(claimed, fingerprint)?.let { return it }
            // Unlike testProvider, adapterFor runs outside a try here, so its check failures
            // propagate as exceptions; the finally block still clears the in-memory claim.
            val adapter = adapterFor(claimed.provider)
            val health = try {
                adapter.checkHealth()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                return rejectProviderExecution(claimed, fingerprint, "provider health check failed", HealthStatus.UNAVAILABLE)
            }
            // Refresh requires ONLINE. A DEGRADED provider is rejected and recorded with its own
            // status, although testProvider would count it as routable.
            if (health.status != HealthStatus.ONLINE) {
                // A blank detail is replaced, so the stored rejection always carries a message.
                val reason = health.detail.ifBlank { "provider is unavailable" }
                return rejectProviderExecution(claimed, fingerprint, reason, health.status)
            }
            val discovered = try {
                adapter.listModels()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // A discovery failure is stored as DEGRADED, because the health check has already
                // passed by this point.
                return rejectProviderExecution(claimed, fingerprint, "provider model discovery failed", HealthStatus.DEGRADED)
            }
            // One blank id rejects the whole batch, so nothing is committed partially.
            if (discovered.any { it.modelId.isBlank() }) {
                return rejectProviderExecution(
                    claimed,
                    fingerprint,
                    "provider returned a model without an id",
                    HealthStatus.DEGRADED,
                )
            }
            // One timestamp is shared by every row and by the completion call.
            val now = Clock.System.now()
            // Duplicate model ids keep their first entry; for example, discovered [a, b, a] gives
            // two rows. Each row gets a fresh random row id and starts enabled, available and
            // ONLINE.
            val rows = discovered.distinctBy { it.modelId }.map { model ->
                ModelUpsert(
                    id = "mdl-${UUID.randomUUID()}",
                    providerId = id,
                    providerType = claimed.provider.type,
                    providerLabel = claimed.provider.label,
                    modelId = model.modelId,
                    displayName = model.displayName,
                    executionLocation = claimed.provider.executionLocation,
                    privacy = claimed.provider.privacyClassification,
                    streaming = model.capabilities.streaming,
                    toolCall = model.capabilities.toolCall,
                    vision = model.capabilities.vision,
                    structuredOutput = model.capabilities.structuredOutput,
                    embedding = model.capabilities.embedding,
                    codingSuitable = model.capabilities.codingSuitable,
                    contextCapacity = model.contextCapacity,
                    estimatedLatencyMs = model.estimatedLatencyMs,
                    costMetadata = null,
                    enabled = true,
                    available = true,
                    health = HealthStatus.ONLINE,
                    lastChecked = now,
                    failureReason = null,
                )
            }
            // The provider health and the model rows are committed in one repository call, bound
            // to this claim's owner token.
            val completion = actionRepository.completeProviderRefresh(
                claimed.storageKey,
                claimed.ownerToken,
                fingerprint,
                id,
                health.status,
                health.detail.take(500),
                rows,
                now,
            )
            if (completion.providerHealthChanged) {
                broadcast(
                    EventType.PROVIDER_HEALTH_CHANGED,
                    EventPayload.ProviderHealthChanged(id, health.status.name, health.detail.take(500)),
                )
            }
            // The events follow the lists the repository returns in the completion, not the raw
            // discovered list.
            completion.discoveredModels.forEach { model ->
                broadcast(EventType.MODEL_DISCOVERED, EventPayload.ModelDiscovered(model.id, id, model.displayName))
            }
            completion.changedModels.forEach { model ->
                broadcast(EventType.MODEL_UPDATED, EventPayload.ModelUpdated(model.id, model.enabled, model.available))
            }
            return ActionResult.Ok(completion.result, replayed = false)
        } finally {
            releaseProviderClaim(id, claimed)
        }
    }

    /** Legacy entry point; refreshes with a fresh idempotency key and maps the result. */
    suspend fun refreshProvider(id: String): RefreshResult =
        when (val result = refreshProvider(id, RefreshProviderRequest("legacy-provider-refresh-${UUID.randomUUID()}"))) {
            is ActionResult.Ok -> RefreshResult.Refreshed(result.value.discovered)
            is ActionResult.Failure -> when (result.code) {
                // Every other failure code, including validation errors and busy providers,
                // becomes Unavailable with its message.
                Errors.NOT_FOUND -> RefreshResult.NotFound
                else -> RefreshResult.Unavailable(result.message)
            }
        }

    // A reduced result for callers of the keyed-less overload. discoveredCount is the discovered
    // count taken from the refresh result.
    sealed class RefreshResult {
        data class Refreshed(val discoveredCount: Int) : RefreshResult()
        data class Unavailable(val reason: String) : RefreshResult()
        data object NotFound : RefreshResult()
    }

    /** Sends one bounded prompt and returns only success, safe reason, latency, and preview. */
    suspend fun testModel(
        id: String,
        request: TestModelRequest,
    ): ActionResult<TestModelResult> {
        if (request.idempotencyKey.isBlank()) {
            return ActionResult.Failure(Errors.VALIDATION, "idempotencyKey is required")
        }
        if (request.idempotencyKey.length > MAX_ACTION_KEY_LENGTH) {
            return ActionResult.Failure(Errors.VALIDATION, "idempotencyKey is too long")
        }
        // An absent prompt becomes "ping". A blank prompt that was supplied is rejected, not
        // replaced.
        val prompt = request.prompt ?: "ping"
        if (prompt.isBlank() || prompt.length > MAX_TEST_PROMPT_LENGTH) {
            return ActionResult.Failure(Errors.VALIDATION, "model test prompt must contain 1 to $MAX_TEST_PROMPT_LENGTH characters")
        }
        // The prompt is part of the fingerprint, so reusing a key with a different prompt gives a
        // conflict instead of a replay.
        val fingerprint = actionFingerprint("model-test", id, prompt)
        // No in-memory provider claim is taken here; concurrent tests of the same key are settled
        // only by the durable admission.
        val admission = actionRepository.admitModelTest(id, request.idempotencyKey, fingerprint, UUID.randomUUID().toString())
        // Every admission other than Claimed returns at once. Pending is always reported as an
        // unknown outcome, since model tests keep no in-process owner record to show it is still
        // running.
        val claimed = when (admission) {
            is DurableModelTestAdmission.Replayed -> return ActionResult.Ok(admission.result, replayed = true)
            is DurableModelTestAdmission.ReplayedFailure ->
                return ActionResult.Failure(admission.code, admission.message)
            is DurableModelTestAdmission.Rejected ->
                return ActionResult.Failure(admission.code, admission.message)
            DurableModelTestAdmission.IdempotencyConflict ->
                return ActionResult.Failure(Errors.IDEMPOTENCY_CONFLICT, "idempotencyKey was already used for a different model test")
            is DurableModelTestAdmission.Pending ->
                return ActionResult.Failure(Errors.ACTION_OUTCOME_UNKNOWN, "the original model test did not finalize")
            is DurableModelTestAdmission.Claimed -> admission
        }
        // Monotonic time, so a change to the wall clock does not affect the measured latency.
        val started = TimeSource.Monotonic.markNow()
        // Filled by the closure while it runs; only its text reaches a successful result.
        val preview = StringBuilder()
        val result = try {
            // A null result means the test did not finish within the timeout.
            val completed = withTimeoutOrNull(
                modelTestTimeoutMillis,
                ModelRegistryTestModelResultCompletedClosure(this, id, prompt, preview),
            ) != null
            // The timeout is checked before the preview, so a partial preview from a timed-out
            // test is discarded.
            when {
                !completed -> testModelFailed(id, started, claimed, "model test timed out")
                preview.isBlank() -> testModelFailed(id, started, claimed, "model returned no response")
                else -> TestModelResult(
                    modelId = id,
                    success = true,
                    message = preview.toString(),
                    latencyMs = started.elapsedNow().inWholeMilliseconds,
                    executionLocation = claimed.model.executionLocation,
                    displayName = claimed.model.displayName,
                )
            }
        } catch (exception: PersonalExecutionDeniedException) {
            // A denial keeps its own code and message as the reason. The other caught exception
            // types map to fixed text.
            testModelFailed(id, started, claimed, "${exception.code}: ${exception.message}")
        } catch (exception: ProviderException) {
            testModelFailed(id, started, claimed, "model test failed")
        } catch (exception: IOException) {
            testModelFailed(id, started, claimed, "model provider is not reachable")
        } catch (exception: SerializationException) {
            testModelFailed(id, started, claimed, "model provider returned an invalid response")
        }
        // Successful and failed results are both stored under the claim and returned as Ok; the
        // success field tells them apart.
        actionRepository.completeModelTest(claimed.storageKey, claimed.ownerToken, fingerprint, result)
        return ActionResult.Ok(result, replayed = false)
    }

    /**
     * Resolve the model an agent run should use, applying the explicit fallback chain.
     *
     * If the primary cannot satisfy [requiredCapabilities], a configured fallback that can is used
     * and reported as a named fallback.
     */
    suspend fun resolveModelForRun(
        agentDefinitionId: String,
        conversationId: String?,
        instructionId: String?,
        requiredCapabilities: RequiredCapabilities,
    ): ResolvedModel =
        resolveModelSnapshotForRun(
            agentDefinitionId = agentDefinitionId,
            models = AgentModelAssignmentsDto(
                primaryModelId = assignments.resolveExplicitForAgent(agentDefinitionId, conversationId, instructionId),
                fallbackModelId = assignments.agentFallbackModel(agentDefinitionId),
                offlineModelId = assignments.agentOfflineModel(agentDefinitionId),
            ),
            requiredCapabilities = requiredCapabilities,
            conversationId = conversationId,
        )

    /** Resolves from a single model-assignment snapshot supplied by the caller. */
    fun resolveModelSnapshotForRun(
        agentDefinitionId: String,
        models: AgentModelAssignmentsDto,
        requiredCapabilities: RequiredCapabilities,
        conversationId: String? = null,
    ): ResolvedModel {
        // Without an explicit primary, no fallback is tried at all. Fallbacks only ever stand in
        // for a named primary.
        val primary = models.primaryModelId
            ?: return ResolvedModel.None(reason = "no model assignment resolves for agent $agentDefinitionId")
        val primaryModel = providerRepository.model(primary)
        // The primary must exist, pass every assignment check and meet the required capabilities.
        // Failing any one of these moves on to the fallbacks.
        if (primaryModel != null && modelAssignmentFailure(primary) == null && satisfies(primaryModel, requiredCapabilities)) {
            return ResolvedModel.Resolved(
                modelRowId = primaryModel.id,
                modelId = primaryModel.modelId,
                displayName = primaryModel.displayName,
                executionLocation = executionOf(primaryModel),
                fallback = null,
            )
        }
        // The fallback model is tried before the offline model. distinct keeps a model listed in
        // both from being tried twice, and a missing row is skipped.
        for (fallbackId in listOfNotNull(models.fallbackModelId, models.offlineModelId).distinct()) {
            val fallback = providerRepository.model(fallbackId) ?: continue
            if (modelAssignmentFailure(fallbackId) == null && satisfies(fallback, requiredCapabilities)) {
                // For example, a primary row that is missing gives "no primary model"; otherwise
                // the reason names the primary's provider model id.
                val reason = primaryModel?.let { "primary model ${it.modelId} unavailable" } ?: "no primary model"
                // This broadcasts even on the non-suspending snapshot path, so every resolution
                // that uses a fallback emits one event.
                broadcast(
                    EventType.MODEL_FALLBACK_ACTIVATED,
                    EventPayload.ModelFallbackActivated(
                        agentDefinitionId = agentDefinitionId,
                        conversationId = conversationId,
                        fromModelId = primaryModel?.modelId ?: primary,
                        toModelId = fallback.modelId,
                        reason = reason,
                    ),
                )
                // The record holds row ids, while the event above holds provider model ids where
                // they are known.
                return ResolvedModel.Resolved(
                    modelRowId = fallback.id,
                    modelId = fallback.modelId,
                    displayName = fallback.displayName,
                    executionLocation = executionOf(fallback),
                    fallback = FallbackRecord(primary, fallback.id, reason),
                )
            }
        }
        // Reached when the primary fails and every configured fallback is missing, fails an
        // assignment check or lacks a capability.
        return ResolvedModel.None(
            reason = "primary model unavailable and no explicitly configured fallback satisfied required capabilities",
        )
    }

    /** Validated once here and again when the flow is collected. */
    suspend fun streamChat(modelId: String, prompt: String): Flow<String> {
        // The eager call fails the caller before any flow is returned. The call inside the flow
        // repeats the checks at collection, when the state may have changed.
        chatExecution(modelId, prompt)
        return flow {
            val execution = chatExecution(modelId, prompt)
            // Admission runs only at collection, after the fresh validation and before any adapter
            // call.
            personalExecutionAdmission(execution.provider)
            emitAll(execution.adapter.streamChat(execution.model.modelId, prompt))
        }
    }

    /** Runs the personal-execution admission for the provider behind [modelId] without executing a chat. */
    suspend fun requirePersonalExecution(modelId: String) {
        // Only registration of the model and its provider is required here; enabled flags, health
        // and credential are not checked.
        val model = model(modelId)
        val provider = model?.providerId?.let { provider(it) }
            ?: throw ProviderException(modelId, "model/provider not registered")
        personalExecutionAdmission(provider)
    }

    /**
     * Streams without the personal-execution admission. It still revalidates the selected model and
     * provider when the flow is collected.
     */
    internal suspend fun streamCommerciallyAuthorizedChat(modelId: String, prompt: String): Flow<String> = flow {
        // There is no eager check here; validation happens only when the flow is collected.
        val execution = chatExecution(modelId, prompt)
        emitAll(execution.adapter.streamChat(execution.model.modelId, prompt))
    }

    // The flow is cold. The closure receives the time budget, the output-token limit and the
    // optional schema, and runs only when the flow is collected.
    internal fun streamBoundedDeliveryChat(
        modelId: String,
        prompt: String,
        maxOutputTokens: Int,
        timeBudgetMs: Long,
        outputSchema: JsonObject? = null,
    ): Flow<ModelStreamEvent> = flow(
        ModelRegistryStreamBoundedDeliveryChatClosure(timeBudgetMs, this, modelId, prompt, maxOutputTokens, outputSchema),
    )

    /** Authorizes a bounded call without executing it. */
    internal suspend fun requireBoundedDeliveryInput(modelId: String, prompt: String, maxOutputTokens: Int) {
        // The full chatExecution checks run first, so an unregistered or disabled model fails
        // before the locality check.
        val execution = chatExecution(modelId, prompt)
        // Both a LOCAL model and an OLLAMA provider are required; either one alone fails.
        val local = execution.model.executionLocation == ExecutionLocation.LOCAL &&
            execution.provider.type == ProviderType.OLLAMA
        val endpoint = execution.provider.endpoint?.trimEnd('/')
        require(local && endpoint in setOf("http://127.0.0.1:11434", "http://localhost:11434")) {
            "Delivery model execution requires the authorised zero-cash local provider"
        }
        // Only adapters that implement BoundedModelProviderAdapter can enforce the input budget;
        // any other adapter fails here.
        val adapter = execution.adapter as? BoundedModelProviderAdapter
            ?: throw ProviderException(modelId, "provider cannot enforce the delivery input budget")
        adapter.requireBoundedChatInput(execution.model.modelId, prompt, maxOutputTokens)
    }

    /**
     * Re-authorizes, then streams only if the model and provider still match the expected
     * observation; otherwise it fails before any provider call.
     */
    suspend fun streamChatWithUsage(
        expectedModel: ModelDefinitionDto,
        expectedProvider: ProviderDto,
        prompt: String,
    ): Flow<ModelStreamEvent> {
        // The eager call rejects an invalid prompt or an unusable model before the flow is
        // returned.
        chatExecution(expectedModel.id, prompt)
        return flow {
            val execution = chatExecution(expectedModel.id, prompt)
            // The comparison covers the provider model id, the provider id, both revisions and the
            // full provider configuration. Any difference fails before admission and before any
            // provider call.
            val sameContractObservation = execution.model.modelId == expectedModel.modelId &&
                execution.model.providerId == expectedModel.providerId &&
                execution.model.revision == expectedModel.revision &&
                execution.provider.revision == expectedProvider.revision &&
                providerConfiguration(execution.provider) == providerConfiguration(expectedProvider)
            if (!sameContractObservation) {
                throw ProviderException(
                    expectedModel.id,
                    "selected model/provider changed before execution; retry with the current selection",
                )
            }
            personalExecutionAdmission(execution.provider)
            emitAll(execution.adapter.streamChatWithUsage(execution.model.modelId, prompt))
        }
    }

    // Bundles the validated model, its overlaid provider and the adapter, so a caller works from
    // one consistent snapshot.
    internal data class ChatExecution(
        val model: ModelDefinitionDto,
        val provider: ProviderDto,
        val adapter: ModelProviderAdapter,
    )

    /** Validates the prompt, model and provider and builds the adapter for one chat execution. */
    internal fun chatExecution(modelId: String, prompt: String): ChatExecution {
        /**
         * The prompt is checked first, so a prompt the guard rejects fails before any catalogue
         * lookup.
         */
        SecretScrubGuard.requireClear(prompt)
        val model = providerRepository.model(modelId) ?: throw ProviderException(modelId, "model not registered")
        /**
         * This covers registration, enabled flags, support, credential and health. The provider is
         * then read again below to build the execution.
         */
        modelAssignmentFailure(modelId)?.let { throw ProviderException(modelId, it) }
        val provider = providerRepository.provider(model.providerId)?.let(::runtimeProvider)
            ?: throw ProviderException(modelId, "provider not found")
        if (!factory.supports(provider.type)) throw ProviderException(modelId, unavailableReason(provider.type))
        if (provider.credentialAvailable == false) {
            throw ProviderException(modelId, CHANNEL_CREDENTIAL_UNAVAILABLE)
        }
        /**
         * adapterFor applies the overlay again, then reuses or creates the cached adapter.
         */
        return ChatExecution(model, provider, adapterFor(provider))
    }


    // -- internals -----------------------------------------------------------------------------

    fun adapterFor(provider: ProviderDto): ModelProviderAdapter {
        // The overlay is applied again even when the input was already overlaid, so stale
        // credential state in the argument cannot skip the checks.
        val runtimeProvider = runtimeProvider(provider)
        // check throws IllegalStateException carrying the same reason text as the other paths.
        check(factory.supports(runtimeProvider.type)) { unavailableReason(runtimeProvider.type) }
        check(runtimeProvider.credentialAvailable != false) { CHANNEL_CREDENTIAL_UNAVAILABLE }
        val configuration = providerConfiguration(runtimeProvider)
        // Reuse the cached adapter while the provider configuration and revision are unchanged.
        return checkNotNull(
            adapters.compute(runtimeProvider.id) { _, cached ->
                if (cached?.configuration == configuration && cached.revision == runtimeProvider.revision) {
                    cached
                } else {
                    // Any mismatch replaces the entry. For example, the same configuration at
                    // revision 3, against a cached revision 2, builds a new adapter through the
                    // factory.
                    CachedAdapter(configuration, runtimeProvider.revision, factory.create(configuration))
                }
            },
        ).adapter
    }

    // enabled and credentialRef are part of the configuration, so toggling the provider or
    // changing its credential reference invalidates the cached adapter. Health and failure fields
    // are left out.
    private fun providerConfiguration(provider: ProviderDto): ProviderConfig = ProviderConfig(
        id = provider.id,
        type = provider.type,
        label = provider.label,
        endpoint = provider.endpoint,
        executionLocation = provider.executionLocation,
        privacyClassification = provider.privacyClassification,
        enabled = provider.enabled,
        credentialRef = provider.credentialRef,
        deploymentName = provider.deploymentName,
    )

    private fun executionOf(m: ModelDefinitionDto): ExecutionLocation = m.executionLocation

    private fun runtimeProvider(provider: ProviderDto): ProviderDto {
        // This is null when there is no credentialRef, and otherwise true or false from the
        // lookup. With the default lookup, every referenced credential counts as unavailable.
        val credentialPresent = provider.credentialRef?.let(credentialAvailable)
        val channelUnsupported = !factory.supports(provider.type)
        val credentialUnavailable = credentialPresent == false
        return when {
            // An unsupported type takes priority over a missing credential and also forces enabled
            // to false. runtimeModel then marks every model of this provider unavailable.
            channelUnsupported -> provider.copy(
                enabled = false,
                healthStatus = HealthStatus.UNAVAILABLE,
                failureReason = unavailableReason(provider.type),
                credentialAvailable = credentialPresent,
            )
            // A missing credential keeps the stored enabled flag but sets health to UNAVAILABLE.
            credentialUnavailable -> provider.copy(
                healthStatus = HealthStatus.UNAVAILABLE,
                failureReason = CHANNEL_CREDENTIAL_UNAVAILABLE,
                credentialAvailable = false,
            )
            else -> provider.copy(credentialAvailable = credentialPresent)
        }
    }

    // Only provider state can override a model here. The model's own enabled flag and health pass
    // through unchanged when the provider is fine.
    private fun runtimeModel(model: ModelDefinitionDto): ModelDefinitionDto {
        val provider = providerRepository.provider(model.providerId)?.let(::runtimeProvider)
        if (provider == null) {
            return model.copy(
                available = false,
                healthStatus = HealthStatus.UNAVAILABLE,
                failureReason = "provider is not configured",
            )
        }
        // For example, an enabled provider with DEGRADED health leaves the model unchanged, an
        // enabled provider with UNAVAILABLE health copies that status to the model, and a disabled
        // provider always gives UNAVAILABLE.
        if (!provider.enabled || !provider.healthStatus.isRoutable() || provider.credentialAvailable == false) {
            return model.copy(
                available = false,
                healthStatus = if (!provider.enabled) HealthStatus.UNAVAILABLE else provider.healthStatus,
                failureReason = provider.failureReason ?: if (!provider.enabled) {
                    "provider is disabled"
                } else {
                    "provider is unavailable"
                },
            )
        }
        return model
    }

    // This text serves as the failure reason in reads, checks and exceptions for any type the
    // factory does not support.
    private fun unavailableReason(type: ProviderType): String = when (type) {
        ProviderType.DEVELOPMENT -> "Development model providers are disabled for this application channel."
        ProviderType.ON_DEVICE -> "ON_DEVICE providers execute on the mobile client, not on the host."
        else -> "Provider type $type is unavailable."
    }

    // Only these three flags are compared, and a requirement set to false never excludes a model.
    private fun satisfies(m: ModelDefinitionDto, req: RequiredCapabilities): Boolean {
        if (req.vision && !m.capabilities.vision) return false
        if (req.streaming && !m.capabilities.streaming) return false
        if (req.toolCall && !m.capabilities.toolCall) return false
        return true
    }

    // DEGRADED still counts as routable; every other status does not.
    private fun HealthStatus.isRoutable(): Boolean =
        (this == HealthStatus.ONLINE || this == HealthStatus.DEGRADED)

    // Stamps each event with the current time. Every event from this class goes through here.
    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(
            EventEnvelope(
                type = type,
                createdAt = Clock.System.now(),
                payload = payload,
            ),
        )
    }

    /** Admits a provider action and records its in-memory claim so only one action runs per provider. */
    private fun <T> coordinateProviderAdmission(
        providerId: String,
        requestFingerprint: String,
        admit: () -> DurableActionAdmission<T>,
    ): DurableActionAdmission<T> = synchronized(providerActionCoordinator) {
        // admit runs inside the lock, so the durable claim and the in-memory record form one step
        // relative to other admissions and releases.
        val admission = admit()
        when {
            // Replays, rejections and Pending records pass through unchanged for
            // providerAdmissionResult to map.
            admission !is DurableActionAdmission.Claimed -> admission
            providerId in activeProviderActions -> {
                // Another action owns the in-memory claim. This durable claim has not performed
                // external work yet, so it is abandoned.
                actionRepository.abandonUnstartedProviderAction(
                    admission.storageKey,
                    admission.ownerToken,
                    requestFingerprint,
                )
                DurableActionAdmission.Rejected(Errors.ACTION_IN_PROGRESS, "another provider action is already running")
            }
            else -> {
                // Both maps are filled together. releaseProviderClaim clears each one only while
                // it still holds this claim.
                activeProviderActionOwners[admission.storageKey] = admission.ownerToken
                activeProviderActions[providerId] = admission.storageKey
                admission
            }
        }
    }

    private fun <T> providerAdmissionResult(admission: DurableActionAdmission<T>): ActionResult<T>? =
        when (admission) {
            is DurableActionAdmission.Replayed -> ActionResult.Ok(admission.result, replayed = true)
            is DurableActionAdmission.ReplayedFailure ->
                ActionResult.Failure(admission.code, admission.message)
            is DurableActionAdmission.Rejected ->
                ActionResult.Failure(admission.code, admission.message)
            DurableActionAdmission.IdempotencyConflict -> ActionResult.Failure(
                Errors.IDEMPOTENCY_CONFLICT,
                "idempotencyKey was already used for a different provider action",
            )
            is DurableActionAdmission.Pending -> if (synchronized(providerActionCoordinator) {
                    // A Pending record owned by this process means the earlier attempt is still
                    // running here. Otherwise it was left by an attempt that is no longer tracked.
                    admission.storageKey in activeProviderActionOwners
                }) {
                ActionResult.Failure(Errors.ACTION_IN_PROGRESS, "the original provider action is still running")
            } else {
                ActionResult.Failure(
                    Errors.ACTION_OUTCOME_UNKNOWN,
                    "the original provider action did not finalize; starting a new action may repeat provider work",
                )
            }
            is DurableActionAdmission.Claimed -> null
        }

    // Rejects the durable claim, without passing a health status or broadcasting, when the
    // provider cannot run. A null result means the action may proceed.
    private fun providerPreconditionFailure(
        claimed: DurableActionAdmission.Claimed,
        requestFingerprint: String,
    ): ActionResult.Failure? {
        // Uses the provider snapshot carried by the claim, overlaid with the current credential
        // and support state.
        val provider = runtimeProvider(claimed.provider)
        val message = when {
            !provider.enabled -> "provider is disabled"
            !factory.supports(provider.type) -> unavailableReason(provider.type)
            provider.credentialAvailable == false -> CHANNEL_CREDENTIAL_UNAVAILABLE
            else -> return null
        }
        actionRepository.rejectClaimedProviderAction(
            claimed.storageKey,
            claimed.ownerToken,
            requestFingerprint,
            provider.id,
            Errors.UNAVAILABLE,
            message,
        )
        return ActionResult.Failure(Errors.UNAVAILABLE, message)
    }

    private fun rejectProviderExecution(
        claimed: DurableActionAdmission.Claimed,
        requestFingerprint: String,
        rawMessage: String,
        healthStatus: HealthStatus,
    ): ActionResult.Failure {
        // The message is cut to 500 characters, so the stored, returned and broadcast texts match.
        val message = rawMessage.take(500)
        val completion = actionRepository.rejectClaimedProviderAction(
            claimed.storageKey,
            claimed.ownerToken,
            requestFingerprint,
            claimed.provider.id,
            Errors.UNAVAILABLE,
            message,
            healthStatus = healthStatus,
        )
        // Broadcasts only when the repository reports that the stored health changed.
        if (completion.changed) {
            broadcast(
                EventType.PROVIDER_HEALTH_CHANGED,
                EventPayload.ProviderHealthChanged(claimed.provider.id, healthStatus.name, message),
            )
        }
        return ActionResult.Failure(Errors.UNAVAILABLE, message)
    }

    private fun releaseProviderClaim(providerId: String, claimed: DurableActionAdmission.Claimed) {
        synchronized(providerActionCoordinator) {
            // The owner-token and storage-key comparisons keep a late release from clearing a
            // newer claim on the same provider.
            if (activeProviderActionOwners[claimed.storageKey] == claimed.ownerToken) {
                activeProviderActionOwners.remove(claimed.storageKey)
            }
            if (activeProviderActions[providerId] == claimed.storageKey) {
                activeProviderActions.remove(providerId)
            }
        }
    }

    // A failed result carries an empty message, so no partial output is returned. The latency
    // still counts the time spent before the failure.
    private fun testModelFailed(
        id: String,
        started: TimeSource.Monotonic.ValueTimeMark,
        admission: DurableModelTestAdmission.Claimed,
        reason: String,
    ): TestModelResult = TestModelResult(
        modelId = id,
        success = false,
        message = "",
        latencyMs = started.elapsedNow().inWholeMilliseconds,
        executionLocation = admission.model.executionLocation,
        displayName = admission.model.displayName,
        failureReason = reason,
    )

    companion object {
        const val CHANNEL_CREDENTIAL_UNAVAILABLE =
            "Credential unavailable for this application channel; re-enter it before using this provider."
        // Upper bound on idempotency key length where it is checked: model and provider enabling,
        // provider removal and model tests.
        private const val MAX_ACTION_KEY_LENGTH = 200
        // Prompt limit for testModel. Since the prompt goes into the fingerprint, it also bounds
        // the fingerprint's input.
        private const val MAX_TEST_PROMPT_LENGTH = 500
        internal const val MAX_TEST_PREVIEW_LENGTH = 2_000
        internal const val MAX_TEST_PREVIEW_CHUNKS = 60
    }
}
