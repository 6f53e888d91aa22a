/*
 * Keeps a durable, retry-safe record of provider and model management actions, keyed by
 * idempotency key, in the provider_management_action table, each as one JSON-encoded
 * StoredManagementAction. Callers first admit an action, which inserts a PENDING claim or replays
 * the stored outcome. They then do the slow external work and close the claim with a complete… or
 * reject… call carrying the same key, owner token and fingerprint. Enable and remove mutations
 * check the revision, update and record the receipt in one transaction. Provider configuration
 * spans a database claim, a credential-store write and a second transaction, so recovery and an
 * in-process key set cover the gap between them.
 */
package app.host.persistence

import app.host.provider.actionFingerprint
import app.host.security.SecureCredentialStoreException
import app.shared.contracts.http.ConfigureProviderResponse
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderDto
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.RefreshProviderResult
import app.shared.contracts.http.RemoveProviderResponse
import app.shared.contracts.http.SetModelEnabledResponse
import app.shared.contracts.http.SetProviderEnabledResponse
import app.shared.contracts.http.TestModelResult
import app.shared.contracts.http.TestProviderResult

import java.security.MessageDigest
import java.sql.Connection
import java.sql.ResultSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Durable provider idempotency, model enablement, and retry-safe mutation state. */
class ProviderActionRepository(
    private val providers: ProviderRepository,
) {
    /**
     * Shares the provider repository's database handle, so the provider and model rows changed
     * here and the action records are written through the same db.transaction calls.
     */
    private val db = providers.db
    /**
     * encodeDefaults keeps every field, including nulls and the empty error list, in the stored
     * JSON. ignoreUnknownKeys lets rows carrying fields this class no longer declares still
     * decode, including legacy rows copied by the migration.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    /**
     * Keys of configurations currently being worked on in this process, by configureProvider or
     * recoverPendingProviderConfigurations. A key is added before the claim is read and removed in
     * a finally block, so two overlapping calls in the same process never drive the credential
     * write for one key at once.
     */
    private val activeConfigurations = ConcurrentHashMap.newKeySet<String>()

    /**
     * Runs the one-time copy of legacy idempotency rows before any method can read
     * provider_management_action, so earlier outcomes still replay.
     */
    init {
        migrateLegacyManagementActions()
    }

    /**
     * Claims or replays a provider health test. Replays return the stored providerTestResult, and
     * a claimed test must be closed with completeProviderTest, rejectClaimedProviderAction or
     * abandonUnstartedProviderAction.
     */
    fun admitProviderTest(
        providerId: String,
        idempotencyKey: String,
        requestFingerprint: String,
        ownerToken: String,
    ): DurableActionAdmission<TestProviderResult> =
        admitProviderAction(providerId, idempotencyKey, requestFingerprint, ownerToken) { it.providerTestResult }

    /**
     * Same admission as admitProviderTest, but replays read providerRefreshResult, and a claimed
     * refresh is closed with completeProviderRefresh or one of the shared reject or abandon calls.
     */
    fun admitProviderRefresh(
        providerId: String,
        idempotencyKey: String,
        requestFingerprint: String,
        ownerToken: String,
    ): DurableActionAdmission<RefreshProviderResult> =
        admitProviderAction(providerId, idempotencyKey, requestFingerprint, ownerToken) { it.providerRefreshResult }

    /**
     * Model tests use their own key prefix, so the same idempotency key used for a model enable
     * action on the same model does not collide with a test.
     */
    fun admitModelTest(
        modelId: String,
        idempotencyKey: String,
        requestFingerprint: String,
        ownerToken: String,
    ): DurableModelTestAdmission = db.transaction { connection ->
        val key = "model-test:$modelId:$idempotencyKey"
        // The stored record is checked before the model lookup, so a retry gets the original
        // outcome even if the model has since been removed or changed.
        val stored = connection.existing(key)
        // A matching key with a different fingerprint means the client reused the key for a
        // different request, which is reported as a conflict rather than replayed.
        if (stored != null) {
            if (stored.requestFingerprint != requestFingerprint) return@transaction DurableModelTestAdmission.IdempotencyConflict
            return@transaction when {
                // A PENDING record means some claim is still open, possibly abandoned by a crashed
                // worker. This call does not take it over; it only reports the stored key.
                stored.state == ManagementActionState.PENDING -> DurableModelTestAdmission.Pending(key)
                stored.modelTestResult != null -> DurableModelTestAdmission.Replayed(stored.modelTestResult)
                else -> DurableModelTestAdmission.ReplayedFailure(
                    requireNotNull(stored.errorCode),
                    requireNotNull(stored.errorMessage),
                )
            }
        }
        // Unlike the provider admission, a missing model is recorded as a FINAL NOT_FOUND failure,
        // so a retry with the same key replays NOT_FOUND even if the model appears later.
        val model = providers.model(modelId)
            ?: return@transaction connection.rejectModelTest(key, requestFingerprint, "NOT_FOUND", "model not found")
        // The owner token stored in the claim is what requirePending later compares, so only the
        // holder of this token can finalize the claim.
        connection.insert(key, StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.PENDING,
            ownerToken = ownerToken,
        ))
        // The caller must later pass this key, the same owner token and the same fingerprint to
        // completeModelTest or rejectClaimedModelTest.
        DurableModelTestAdmission.Claimed(key, ownerToken, model)
    }

    /**
     * Stores the configuration intent first, then writes the credential through the supplied
     * callbacks, then upserts the provider and records the receipt in a separate transaction. A
     * crash between those steps leaves a PENDING record that a retry or
     * recoverPendingProviderConfigurations finishes. A replay with a secret is accepted only when
     * the stored secret matches it byte for byte.
     */
    fun configureProvider(
        idempotencyKey: String,
        requestFingerprint: String,
        type: ProviderType,
        label: String,
        endpoint: String?,
        executionLocation: ExecutionLocation,
        privacyClassification: PrivacyClassification,
        enabled: Boolean,
        secret: String?,
        deploymentName: String?,
        credentialStoreNamespace: String,
        canResolveStorageNamespace: (String) -> Boolean,
        storeCredential: (providerId: String, secret: String) -> String,
        retrieveCredentialByProviderId: (String) -> String?,
    ): ProviderMutationPersistenceResult<ConfigureProviderResponse> {
        // Only a digest of the idempotency key goes into the stored key, unlike the model and
        // provider-action keys, which embed the raw key.
        val key = "provider-configure:" + actionFingerprint(idempotencyKey)
        // nameUUIDFromBytes gives a name-based UUID, so the same idempotency key always yields the
        // same provider id. A retry after a crash therefore reads and writes the same credential
        // entry and provider row instead of creating a second provider.
        val providerId = "prov-" + UUID.nameUUIDFromBytes(
            actionFingerprint("provider-configure-id", idempotencyKey).toByteArray(Charsets.UTF_8),
        )
        // Data class equality over this snapshot is what later detects a retry that reuses the key
        // with a different label, endpoint or other setting, including a secret now present or now
        // absent.
        val requested = StoredProviderConfiguration(
            providerId = providerId,
            type = type,
            label = label,
            endpoint = endpoint,
            executionLocation = executionLocation,
            privacyClassification = privacyClassification,
            enabled = enabled,
            deploymentName = deploymentName,
            secretPresent = secret != null,
            credentialStoreNamespace = if (secret != null) credentialStoreNamespace else null,
        )
        // This guard covers only this process. Another caller racing on the same key gets
        // ACTION_IN_PROGRESS, which is returned and not persisted, so retrying later proceeds
        // normally.
        if (!activeConfigurations.add(key)) {
            return ProviderMutationPersistenceResult.Failure(
                code = ACTION_IN_PROGRESS,
                message = "provider configuration is already in progress",
                replayed = false,
            )
        }
        try {
            // Claim the exact immutable configuration before any credential write. A request only owns this
            // intent when insertion succeeds; initial and resumed execution share the same decision path.
            val admission = db.transaction { connection ->
                val stored = connection.existing(key)
                // The fingerprint is compared before anything else, so a key reused for a
                // different request never reveals or replays another request's stored result.
                if (stored != null) {
                    if (stored.requestFingerprint != requestFingerprint) {
                        return@transaction ConfigureAdmission.Conflict
                    }
                    // A finished configuration replays its response, subject to the secret check
                    // below.
                    stored.configureProviderResult?.let { return@transaction ConfigureAdmission.Replayed(it) }
                    // A PENDING intent is resumed with created = false, meaning an earlier attempt
                    // inserted it and may or may not have written the credential.
                    stored.pendingProviderConfiguration?.takeIf { stored.state == ManagementActionState.PENDING }?.let {
                        return@transaction ConfigureAdmission.Pending(it, created = false)
                    }
                    // Any other stored record is a FINAL failure, such as one written by
                    // finalizeUnverifiableConfiguration, and is replayed as-is.
                    return@transaction ConfigureAdmission.Failed(
                        code = requireNotNull(stored.errorCode),
                        message = requireNotNull(stored.errorMessage),
                        details = stored.errorDetails,
                    )
                }
                // Inserted in the same transaction as the lookup above, so the first attempt and a
                // resumed attempt reach the same Pending branch. They differ only in the created
                // flag.
                connection.insert(key, StoredManagementAction(
                    requestFingerprint = requestFingerprint,
                    state = ManagementActionState.PENDING,
                    pendingProviderConfiguration = requested,
                ))
                ConfigureAdmission.Pending(requested, created = true)
            }
            // The when expression covers every ConfigureAdmission subtype, so adding a subtype
            // forces a decision here.
            return when (admission) {
                ConfigureAdmission.Conflict -> ProviderMutationPersistenceResult.IdempotencyConflict
                is ConfigureAdmission.Failed -> ProviderMutationPersistenceResult.Failure(
                    code = admission.code,
                    message = admission.message,
                    replayed = true,
                    details = admission.details,
                )
                is ConfigureAdmission.Replayed -> {
                    // A replay that carries a secret must carry the secret that was actually
                    // stored. A missing stored credential throws instead of replaying, and a
                    // replay with no secret skips the comparison.
                    if (secret != null) {
                        val existing = retrieveCredentialByProviderId(admission.result.providerId)
                            ?: throw SecureCredentialStoreException("secure credential retrieval failed")
                        if (!existing.secretsEqual(secret)) {
                            return ProviderMutationPersistenceResult.IdempotencyConflict
                        }
                    }
                    ProviderMutationPersistenceResult.Ok(admission.result, replayed = true)
                }
                is ConfigureAdmission.Pending -> {
                    // The fingerprint already matched, so this catches a request whose fingerprint
                    // matched while its configuration fields still differ from the stored intent.
                    if (admission.configuration != requested) {
                        return ProviderMutationPersistenceResult.IdempotencyConflict
                    }
                    // An existing credential reference is never trusted as proof that the resumed request made
                    // it: the exact secret must be present before any replayable outcome can be recorded.
                    if (!admission.created && admission.configuration.secretPresent) {
                        // The namespace must resolve before the credential store is read, so an
                        // unavailable store throws rather than being mistaken for a missing
                        // credential and finalized as unverifiable.
                        val namespace = requireNotNull(admission.configuration.credentialStoreNamespace)
                        if (!canResolveStorageNamespace(namespace)) {
                            throw SecureCredentialStoreException("secure credential storage namespace is unavailable")
                        }
                        // If the resumed attempt finds no stored credential, it cannot prove which
                        // secret the first attempt meant to write. The action is closed as
                        // ACTION_OUTCOME_UNKNOWN, and the client must use a new idempotency key.
                        val existingSecret = retrieveCredentialByProviderId(providerId)
                            ?: return finalizeUnverifiableConfiguration(key, requestFingerprint)
                        if (secret == null || !existingSecret.secretsEqual(secret)) {
                            return ProviderMutationPersistenceResult.IdempotencyConflict
                        }
                    }
                    // The credential is written outside any database transaction. If the process
                    // stops after storeCredential but before completeProviderConfiguration
                    // commits, the PENDING intent remains for recovery.
                    val credentialRef = secret?.let {
                        val namespace = requireNotNull(admission.configuration.credentialStoreNamespace)
                        if (!canResolveStorageNamespace(namespace)) {
                            throw SecureCredentialStoreException("secure credential storage namespace is unavailable")
                        }
                        // This repeats the comparison for the created path too, so a credential
                        // already held under this deterministic provider id is never overwritten
                        // with a different secret.
                        val existing = retrieveCredentialByProviderId(providerId)
                        if (existing != null && !existing.secretsEqual(it)) {
                            return ProviderMutationPersistenceResult.IdempotencyConflict
                        }
                        storeCredential(providerId, it)
                    }
                    // completeProviderConfiguration opens its own transaction and rechecks the
                    // stored intent, so it also covers the case where recovery finished the same
                    // key first.
                    completeProviderConfiguration(key, requestFingerprint, admission.configuration, credentialRef)
                        .let { ProviderMutationPersistenceResult.Ok(it, replayed = false) }
                }
            }
        } finally {
            // Always released, including when a credential callback throws, so a later retry with
            // the same key is not reported as in progress forever.
            activeConfigurations.remove(key)
        }
    }

    /** Repairs configurations whose credential I/O completed but whose terminal database mutation did not. */
    fun recoverPendingProviderConfigurations(
        canResolveStorageNamespace: (String) -> Boolean,
        storeCredential: (providerId: String, secret: String) -> String,
        retrieveCredentialByProviderId: (String) -> String?,
    ): List<ProviderDto> = pendingConfigurations()
        .mapNotNull { (key, action) ->
            if (!activeConfigurations.add(key)) return@mapNotNull null
            // Each key is claimed in activeConfigurations first, so a configureProvider call
            // running for the same key in this process is left alone and its key is skipped here.
            try {
                // pendingConfigurations returns only PENDING rows with an intent, so this
                // requireNotNull holds for every item it yields.
                val configuration = requireNotNull(action.pendingProviderConfiguration)
                // For a secret-bearing intent, the stored credential itself is the only copy of
                // the secret. It is read back and stored again under the same provider id to
                // obtain the reference that completeProviderConfiguration records.
                val credentialRef = if (configuration.secretPresent) {
                    val namespace = requireNotNull(configuration.credentialStoreNamespace)
                    if (!canResolveStorageNamespace(namespace)) {
                        throw SecureCredentialStoreException("secure credential storage namespace is unavailable")
                    }
                    val secret = retrieveCredentialByProviderId(configuration.providerId)
                        ?: run {
                            // With no stored credential, the configuration cannot be completed. It
                            // is recorded as a FINAL unknown outcome, and the key is left out of
                            // the returned list.
                            finalizeUnverifiableConfiguration(key, action.requestFingerprint)
                            return@mapNotNull null
                        }
                    storeCredential(configuration.providerId, secret)
                } else {
                    null
                }
                // Intents without a secret complete with a null reference, which satisfies the
                // secretPresent check inside completeProviderConfiguration.
                completeProviderConfiguration(key, action.requestFingerprint, configuration, credentialRef)
                // Returns the provider as now stored. A null lookup drops the entry through
                // mapNotNull.
                providers.provider(configuration.providerId)
            } finally {
                activeConfigurations.remove(key)
            }
        }

    /**
     * PENDING marks an open claim or an unfinished configuration; FINAL marks a stored result or a
     * stored failure.
     */
    @Serializable
    private enum class ManagementActionState { PENDING, FINAL }

    /**
     * One record shape serves every action kind. Each kind fills only its own result field, and
     * FINAL failures fill errorCode and errorMessage. Replay code decides between success and
     * failure by testing the result field first.
     */
    @Serializable
    private data class StoredManagementAction(
        val requestFingerprint: String,
        val state: ManagementActionState,
        val ownerToken: String? = null,
        val pendingProviderConfiguration: StoredProviderConfiguration? = null,
        val configureProviderResult: ConfigureProviderResponse? = null,
        val providerTestResult: TestProviderResult? = null,
        val providerRefreshResult: RefreshProviderResult? = null,
        val providerEnabledResult: SetProviderEnabledResponse? = null,
        val removeProviderResult: RemoveProviderResponse? = null,
        val removedCredentialRef: String? = null,
        val modelEnabledResult: SetModelEnabledResponse? = null,
        val modelTestResult: TestModelResult? = null,
        val errorCode: String? = null,
        val errorMessage: String? = null,
        val errorDetails: List<String> = emptyList(),
    )

    /**
     * The exact configuration a configure request asked for, kept while the action is PENDING. It
     * never holds the secret itself, only whether one was supplied and which storage namespace it
     * belongs to.
     */
    @Serializable
    private data class StoredProviderConfiguration(
        val providerId: String,
        val type: ProviderType,
        val label: String,
        val endpoint: String?,
        val executionLocation: ExecutionLocation,
        val privacyClassification: PrivacyClassification,
        val enabled: Boolean,
        val deploymentName: String?,
        val secretPresent: Boolean,
        // Set only when a secret was supplied with the configuration.
        val credentialStoreNamespace: String? = null,
    )

    /**
     * Read-only replay check on a plain connection. It returns null when the key has never been
     * used, so the caller can run its own checks before calling setProviderEnabled.
     */
    fun replayProviderEnabled(
        providerId: String,
        idempotencyKey: String,
        requestFingerprint: String,
    ): ProviderMutationPersistenceResult<SetProviderEnabledResponse>? = db.withConnection { connection ->
        connection.existingMutation(idempotencyKey.providerActionKey(providerId), requestFingerprint) {
            it.providerEnabledResult
        }
    }

    /**
     * NOT_FOUND and STALE_PROVIDER are persisted as FINAL failures, so a retry with the same key
     * replays them even after the provider is reloaded.
     */
    fun setProviderEnabled(
        providerId: String,
        idempotencyKey: String,
        requestFingerprint: String,
        expectedRevision: Long,
        enabled: Boolean,
    ): ProviderMutationPersistenceResult<SetProviderEnabledResponse> = db.transaction { connection ->
        val key = idempotencyKey.providerActionKey(providerId)
        connection.existingMutation(key, requestFingerprint) { it.providerEnabledResult }?.let {
            return@transaction it
        }
        // The replay check runs first, so a finished request still returns its original response
        // after the provider has changed or been removed.
        val current = providers.provider(providerId)
            ?: return@transaction connection.persistProviderFailure(key, requestFingerprint, "NOT_FOUND", "provider not found")
        // Example: a screen loaded at revision 7 while the provider is now at revision 8, so the
        // request is recorded as STALE_PROVIDER and nothing is updated.
        if (current.revision != expectedRevision) {
            return@transaction connection.persistProviderFailure(
                key, requestFingerprint, "STALE_PROVIDER",
                "provider changed after this screen loaded; reload before changing it",
            )
        }
        // The matching revision prevents a stale enable from overwriting a concurrent disable in either direction.
        val revision = if (current.enabled == enabled) current.revision else current.revision + 1
        // Example: revision 7 with enabled false and a request to enable gives revision 8 and
        // changed true. A request to disable gives revision 7, changed false and no UPDATE.
        val changed = current.enabled != enabled
        if (changed) {
            connection.prepareStatement(
                """
                UPDATE provider_config
                   SET enabled = ?, revision = ?, updated_at = ?
                 WHERE id = ? AND revision = ?
                """.trimIndent(),
            ).use { update ->
                update.setInt(1, if (enabled) 1 else 0)
                update.setLong(2, revision)
                update.setString(3, Clock.System.now().toString())
                update.setString(4, providerId)
                update.setLong(5, expectedRevision)
                // Zero updated rows means the revision moved between the read above and this
                // write, and the check throws instead of recording a receipt.
                check(update.executeUpdate() == 1) { "provider revision changed during atomic enable update" }
            }
        }
        // The response records the revision after the change, so a replay reports the same
        // revision even if the provider changes later.
        val response = SetProviderEnabledResponse(providerId, enabled, revision, changed)
        // The FINAL receipt is inserted in the same transaction as the provider update, so replay
        // and mutation either both persist or neither does.
        connection.insert(key, StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.FINAL,
            providerEnabledResult = response,
        ))
        ProviderMutationPersistenceResult.Ok(response, replayed = false)
    }

    /**
     * Removes the provider and its models only when none of them is assigned or is the application
     * default. It stores the removed credential reference in the receipt, so the opaque credential
     * can be deleted later and that deletion confirmed with completeProviderCredentialRemoval.
     */
    fun removeProvider(
        providerId: String,
        idempotencyKey: String,
        requestFingerprint: String,
        expectedRevision: Long,
        assignments: ModelAssignmentRepository,
    ): ProviderMutationPersistenceResult<ProviderRemovalCommit> = db.transaction { connection ->
        val key = idempotencyKey.providerActionKey(providerId)
        // A replayed removal returns the credential reference still held in the receipt. After
        // completeProviderCredentialRemoval clears it, replays carry null.
        connection.existingMutation(key, requestFingerprint) { stored ->
            stored.removeProviderResult?.let { ProviderRemovalCommit(key, it, stored.removedCredentialRef) }
        }?.let { return@transaction it }
        // The same ordering as setProviderEnabled: replay, then existence, then revision, each
        // failure persisted under the key.
        val current = providers.provider(providerId)
            ?: return@transaction connection.persistProviderFailure(key, requestFingerprint, "NOT_FOUND", "provider not found")
        if (current.revision != expectedRevision) {
            return@transaction connection.persistProviderFailure(
                key, requestFingerprint, "STALE_PROVIDER",
                "provider changed after this screen loaded; reload before removing it",
            )
        }
        // Example: a provider with models m1 and m2, where m2 is the application default, yields
        // ["m2"]. The removal is refused with ASSIGNED and message "provider has models in use:
        // m2".
        val assigned = providers.modelsForProvider(providerId).filter {
            assignments.isModelAssigned(it.id) || assignments.applicationDefault() == it.id
        }.map { it.id }
        if (assigned.isNotEmpty()) {
            return@transaction connection.persistProviderFailure(
                key,
                requestFingerprint,
                "ASSIGNED",
                "provider has models in use: ${assigned.joinToString(",")}",
                assigned,
            )
        }
        // Reference checks and durable cascade happen inside the repository transaction, fully under its guards.
        providers.removeModelsForProvider(providerId)
        // Models are removed before the provider row. The check turns a provider row that vanished
        // mid-transaction into an exception instead of a receipt.
        check(providers.removeProvider(providerId)) { "provider disappeared during atomic removal" }
        val response = RemoveProviderResponse(providerId)
        // current.credentialRef was read before removal. Storing it here is what lets
        // pendingProviderCredentialRemovals find the credential after the provider row is gone.
        connection.insert(key, StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.FINAL,
            removeProviderResult = response,
            removedCredentialRef = current.credentialRef,
        ))
        // The commit carries the storage key so the caller can confirm credential deletion against
        // this exact receipt.
        ProviderMutationPersistenceResult.Ok(ProviderRemovalCommit(key, response, current.credentialRef), replayed = false)
    }

    /**
     * The model counterpart of replayProviderEnabled: it returns null for an unused key and reads
     * only.
     */
    fun replayModelEnabled(
        modelId: String,
        idempotencyKey: String,
        requestFingerprint: String,
    ): ModelEnabledPersistenceResult? = db.withConnection { connection ->
        connection.existingModelEnabled("model-action:$modelId:$idempotencyKey", requestFingerprint)
    }

    /**
     * Replay order: fingerprint conflict first, then a stored result, then an unfinished PENDING
     * record reported as ACTION_OUTCOME_UNKNOWN, and otherwise the stored failure.
     */
    private fun Connection.existingModelEnabled(
        key: String,
        requestFingerprint: String,
    ): ModelEnabledPersistenceResult? {
        val stored = existing(key) ?: return null
        if (stored.requestFingerprint != requestFingerprint) {
            return ModelEnabledPersistenceResult.IdempotencyConflict
        }
        // A stored result is checked before the state, so any record carrying modelEnabledResult
        // replays it.
        stored.modelEnabledResult?.let { return ModelEnabledPersistenceResult.Ok(it, replayed = true) }
        if (stored.state == ManagementActionState.PENDING) {
            return ModelEnabledPersistenceResult.Failure(
                ACTION_OUTCOME_UNKNOWN,
                "the original model action did not finalize",
                replayed = true,
            )
        }
        return ModelEnabledPersistenceResult.Failure(
            requireNotNull(stored.errorCode),
            requireNotNull(stored.errorMessage),
            replayed = true,
        )
    }

    /**
     * Follows the same replay, existence and revision sequence as setProviderEnabled, with model
     * failures persisted through persistModelFailure.
     */
    fun setModelEnabled(
        modelId: String,
        idempotencyKey: String,
        requestFingerprint: String,
        expectedRevision: Long,
        enabled: Boolean,
        runtimeAvailable: Boolean = false,
    ): ModelEnabledPersistenceResult = db.transaction { connection ->
        val key = "model-action:$modelId:$idempotencyKey"
        // A replay returns before the model is read, so its original response and operational flag
        // are returned unchanged.
        connection.existingModelEnabled(key, requestFingerprint)?.let { return@transaction it }
        val current = providers.model(modelId)
            ?: return@transaction connection.persistModelFailure(key, requestFingerprint, "NOT_FOUND", "model not found")
        if (current.revision != expectedRevision) {
            return@transaction connection.persistModelFailure(
                key, requestFingerprint, "STALE_MODEL",
                "model changed after this screen loaded; reload before changing it",
            )
        }
        // Example: revision 3 enabled, request disabled gives revision 4 and changed true. Request
        // enabled gives revision 3, changed false and no UPDATE.
        val changed = current.enabled != enabled
        val revision = if (changed) current.revision + 1 else current.revision
        if (changed) {
            // The expected revision guards against a concurrent writer.
            connection.prepareStatement(
                """
                UPDATE model_definition
                   SET enabled = ?, revision = ?, updated_at = ?
                 WHERE id = ? AND revision = ?
                """.trimIndent(),
            ).use { update ->
                update.setInt(1, if (enabled) 1 else 0)
                update.setLong(2, revision)
                update.setString(3, Clock.System.now().toString())
                update.setString(4, modelId)
                update.setLong(5, expectedRevision)
                check(update.executeUpdate() == 1) { "model revision changed during atomic enable update" }
            }
        }
        // operational needs both the model's stored availability and the caller's
        // runtimeAvailable. Because runtimeAvailable defaults to false, a call that omits it
        // always records operational false.
        val response = SetModelEnabledResponse(
            modelId = modelId,
            enabled = enabled,
            operational = current.available && runtimeAvailable,
            revision = revision,
            changed = changed,
        )
        // Written in the same transaction as the model update, so the receipt never exists without
        // the change it reports.
        connection.insert(key, StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.FINAL,
            modelEnabledResult = response,
        ))
        ModelEnabledPersistenceResult.Ok(response, replayed = false)
    }

    /**
     * Closes a claimed provider test. It fails unless the claim is still PENDING and owned by
     * ownerToken with the same fingerprint.
     */
    fun completeProviderTest(
        storageKey: String,
        ownerToken: String,
        requestFingerprint: String,
        providerId: String,
        status: HealthStatus,
        detail: String,
        result: TestProviderResult,
    ): ProviderHealthCommit = db.transaction { connection ->
        connection.requirePending(storageKey, ownerToken, requestFingerprint)
        // The provider must still exist; if it was removed while the test ran, requireNotNull
        // throws and the claim stays PENDING.
        val before = requireNotNull(providers.provider(providerId))
        providers.updateHealth(providerId, status, detail, Clock.System.now().toString())
        connection.finalize(storageKey, StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.FINAL,
            providerTestResult = result,
        ))
        // Changed is true when either the health status or the failure detail differs from the
        // values read before the update.
        ProviderHealthCommit(before.healthStatus != status || before.failureReason != detail)
    }

    /**
     * Closes a claimed refresh. Health, model reconciliation and the receipt are written together,
     * so a replay never reports counts for models that were not stored.
     */
    fun completeProviderRefresh(
        storageKey: String,
        ownerToken: String,
        requestFingerprint: String,
        providerId: String,
        status: HealthStatus,
        detail: String,
        definitions: List<ModelUpsert>,
        checkedAt: Instant,
    ): ProviderRefreshCommit = db.transaction { connection ->
        connection.requirePending(storageKey, ownerToken, requestFingerprint)
        val before = requireNotNull(providers.provider(providerId))
        providers.updateHealth(providerId, status, detail, checkedAt.toString())
        // reconcileModels decides the counts and which models were discovered or changed. This
        // method only copies them into the result and the commit.
        val reconciliation = providers.reconcileModels(providerId, definitions, checkedAt)
        val result = RefreshProviderResult(
            providerId = providerId,
            reported = reconciliation.reportedCount,
            discovered = reconciliation.discovered.size,
            unavailable = reconciliation.unavailableCount,
        )
        connection.finalize(storageKey, StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.FINAL,
            providerRefreshResult = result,
        ))
        // The discovered and changed model lists are returned to the caller but are not kept in
        // the stored receipt, so a replay sees only the counts.
        ProviderRefreshCommit(
            result = result,
            providerHealthChanged = before.healthStatus != status || before.failureReason != detail,
            discoveredModels = reconciliation.discovered,
            changedModels = reconciliation.changed,
        )
    }

    /**
     * Stores the model test result against the caller's claim; requirePending rejects a claim that
     * was finalized or owned by another token.
     */
    fun completeModelTest(
        storageKey: String,
        ownerToken: String,
        requestFingerprint: String,
        result: TestModelResult,
    ) = db.transaction { connection ->
        connection.requirePending(storageKey, ownerToken, requestFingerprint)
        connection.finalize(storageKey, StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.FINAL,
            modelTestResult = result,
        ))
    }

    /**
     * Closes a claimed provider action with a stored failure, and optionally records a health
     * status for a provider that still exists.
     */
    fun rejectClaimedProviderAction(
        storageKey: String,
        ownerToken: String,
        requestFingerprint: String,
        providerId: String,
        code: String,
        message: String,
        healthStatus: HealthStatus? = null,
    ): ProviderHealthCommit = db.transaction { connection ->
        connection.requirePending(storageKey, ownerToken, requestFingerprint)
        // A missing provider is tolerated here, unlike in the complete… calls, so a claim can
        // still be closed as failed after the provider is gone.
        val before = providers.provider(providerId)
        if (before != null && healthStatus != null) {
            // The health detail is cut to 500 characters, while errorMessage keeps the full text
            // for replay.
            providers.updateHealth(providerId, healthStatus, message.take(500), Clock.System.now().toString())
        }
        connection.finalize(storageKey, StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.FINAL,
            errorCode = code,
            errorMessage = message,
        ))
        // The comparison uses the same 500-character cut, so a long message that matches the
        // stored detail after truncation counts as unchanged.
        ProviderHealthCommit(before != null && healthStatus != null &&
            (before.healthStatus != healthStatus || before.failureReason != message.take(500)))
    }

    /**
     * Closes a claimed model test with a stored failure that later replays through admitModelTest
     * as ReplayedFailure.
     */
    fun rejectClaimedModelTest(
        storageKey: String,
        ownerToken: String,
        requestFingerprint: String,
        code: String,
        message: String,
    ) = db.transaction { connection ->
        connection.requirePending(storageKey, ownerToken, requestFingerprint)
        connection.finalize(storageKey, StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.FINAL,
            errorCode = code,
            errorMessage = message,
        ))
    }

    /** Returns completed removal rows whose opaque credential storage may not have been deleted yet. */
    fun pendingProviderCredentialRemovals(): List<PendingProviderCredentialRemoval> = db.withConnection { connection ->
        connection.prepareStatement(
            "SELECT \"key\", result FROM provider_management_action WHERE \"key\" LIKE 'provider-action:%'",
        ).use { select ->
            buildList {
                // Every provider-action receipt is decoded, whether test, refresh, enable or
                // removal. Only removal receipts that still hold a credential reference are
                // returned.
                select.executeQuery().use { rows ->
                    while (rows.next()) {
                        val action = json.decodeFromString<StoredManagementAction>(rows.getString("result"))
                        // Checking both fields separates removal receipts whose deletion is still
                        // outstanding from those already confirmed, whose reference was cleared.
                        if (action.removeProviderResult != null && action.removedCredentialRef != null) {
                            add(PendingProviderCredentialRemoval(rows.getString("key"), action.removedCredentialRef))
                        }
                    }
                }
            }
        }
    }

    /**
     * Confirms that the credential referenced by a removal receipt has been deleted. The receipt
     * must exist and be a removal receipt, or this throws.
     */
    fun completeProviderCredentialRemoval(storageKey: String, credentialRef: String) = db.transaction { connection ->
        val stored = requireNotNull(connection.existing(storageKey))
        check(stored.removeProviderResult != null)
        // Deletion is idempotent across crash windows; retain the receipt but forget resolvable storage refs.
        if (stored.removedCredentialRef == null) return@transaction
        // The reference being confirmed must be the one stored, so an out-of-date caller cannot
        // clear a different reference.
        check(stored.removedCredentialRef == credentialRef)
        // finalize rewrites the whole record; copy keeps the removal result and fingerprint, so
        // replays still succeed without a reference.
        connection.finalize(storageKey, stored.copy(removedCredentialRef = null))
    }

    /** Deletes a pending claim that still belongs to the caller. */
    fun abandonUnstartedProviderAction(
        storageKey: String,
        ownerToken: String,
        requestFingerprint: String,
    ) = db.transaction { connection ->
        connection.requirePending(storageKey, ownerToken, requestFingerprint)
        // Deleting the claim frees the key, so a retry with the same idempotency key is admitted
        // as a new claim instead of being reported Pending.
        connection.prepareStatement("DELETE FROM provider_management_action WHERE \"key\" = ?").use { delete ->
            delete.setString(1, storageKey)
            // requirePending has just read the row in this transaction, so anything other than one
            // deleted row throws.
            check(delete.executeUpdate() == 1)
        }
    }

    /**
     * Shared admission for provider tests and refreshes; the result selector picks which stored
     * field counts as a successful replay.
     */
    private fun <T> admitProviderAction(
        providerId: String,
        idempotencyKey: String,
        requestFingerprint: String,
        ownerToken: String,
        result: (StoredManagementAction) -> T?,
    ): DurableActionAdmission<T> = db.transaction { connection ->
        val key = idempotencyKey.providerActionKey(providerId)
        // The stored record wins over the current provider state, so a finished action replays
        // even after the provider is removed.
        val stored = connection.existing(key)
        if (stored != null) {
            if (stored.requestFingerprint != requestFingerprint) {
                return@transaction DurableActionAdmission.IdempotencyConflict
            }
            return@transaction when {
                // An open claim is reported as Pending with its key and is never re-claimed here.
                // abandonUnstartedProviderAction or a finalizing call must close it first.
                stored.state == ManagementActionState.PENDING -> DurableActionAdmission.Pending(key)
                else -> result(stored)?.let { DurableActionAdmission.Replayed(it) }
                    ?: DurableActionAdmission.ReplayedFailure(
                        requireNotNull(stored.errorCode),
                        requireNotNull(stored.errorMessage),
                    )
            }
        }
        // NOT_FOUND here is returned without inserting anything, so a retry with the same key
        // checks provider existence again.
        val provider = providers.provider(providerId)
            ?: return@transaction DurableActionAdmission.Rejected("NOT_FOUND", "provider not found")
        // The claim is a PENDING row owning ownerToken; the action's outcome is written later by
        // finalize against this row.
        connection.insert(key, StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.PENDING,
            ownerToken = ownerToken,
        ))
        DurableActionAdmission.Claimed(key, ownerToken, provider)
    }

    /**
     * Records a FINAL failure for a model test that could not be claimed, so retries with the same
     * key replay the rejection.
     */
    private fun Connection.rejectModelTest(
        key: String,
        requestFingerprint: String,
        code: String,
        message: String,
    ): DurableModelTestAdmission {
        // Positional arguments fill requestFingerprint and state, the first two constructor
        // parameters of StoredManagementAction.
        insert(key, StoredManagementAction(
            requestFingerprint,
            ManagementActionState.FINAL,
            errorCode = code,
            errorMessage = message,
        ))
        return DurableModelTestAdmission.Rejected(code, message)
    }

    /**
     * Outcome of the configure admission transaction, decided while the database is locked, before
     * any credential I/O happens outside it.
     */
    private sealed class ConfigureAdmission {
        /**
         * created is true only when this call inserted the intent; false means an earlier attempt
         * may already have written a credential.
         */
        data class Pending(
            val configuration: StoredProviderConfiguration,
            val created: Boolean,
        ) : ConfigureAdmission()

        data class Replayed(val result: ConfigureProviderResponse) : ConfigureAdmission()
        data class Failed(val code: String, val message: String, val details: List<String>) : ConfigureAdmission()
        /**
         * The key was used with a different fingerprint.
         */
        data object Conflict : ConfigureAdmission()
    }

    /**
     * Lists configure intents that never reached a stored result or failure; used only by
     * recoverPendingProviderConfigurations.
     */
    private fun pendingConfigurations(): List<Pair<String, StoredManagementAction>> = db.withConnection { connection ->
        connection.prepareStatement(
            "SELECT \"key\", result FROM provider_management_action WHERE \"key\" LIKE 'provider-configure:%'",
        ).use { select ->
            buildList {
                select.executeQuery().use { rows ->
                    while (rows.next()) {
                        val action = json.decodeFromString<StoredManagementAction>(rows.getString("result"))
                        // Both conditions are needed: FINAL configure records carry either a
                        // result or a failure and no intent, so they are skipped.
                        if (action.state == ManagementActionState.PENDING &&
                            action.pendingProviderConfiguration != null) {
                            add(rows.getString("key") to action)
                        }
                    }
                }
            }
        }
    }

    /**
     * Final step of a configuration, run in its own transaction after any credential write. If the
     * record already holds a result, it returns that result without touching the provider again.
     */
    private fun completeProviderConfiguration(
        key: String,
        requestFingerprint: String,
        configuration: StoredProviderConfiguration,
        credentialRef: String?,
    ): ConfigureProviderResponse = db.transaction { connection ->
        val stored = requireNotNull(connection.existing(key))
        stored.configureProviderResult?.let { return@transaction it }
        // These checks make the provider upsert run only for the exact PENDING intent that was
        // admitted, with a credential reference exactly when the intent said a secret was
        // supplied.
        check(stored.state == ManagementActionState.PENDING)
        check(stored.requestFingerprint == requestFingerprint)
        check(stored.pendingProviderConfiguration == configuration)
        check(configuration.secretPresent == (credentialRef != null))
        // The provider row and the FINAL receipt are written in one transaction, so a crash leaves
        // either both or neither.
        providers.upsertProvider(
            id = configuration.providerId,
            type = configuration.type,
            label = configuration.label,
            endpoint = configuration.endpoint,
            executionLocation = configuration.executionLocation,
            privacyClassification = configuration.privacyClassification,
            enabled = configuration.enabled,
            credentialRef = credentialRef,
            deploymentName = configuration.deploymentName,
        )
        val response = ConfigureProviderResponse(configuration.providerId)
        // The new record drops pendingProviderConfiguration, so pendingConfigurations no longer
        // lists this key.
        connection.finalize(key, StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.FINAL,
            configureProviderResult = response,
        ))
        response
    }

    /**
     * Turns a configure intent whose credential cannot be found into a permanent failure. The
     * client is told to start over with a new idempotency key.
     */
    private fun finalizeUnverifiableConfiguration(
        key: String,
        requestFingerprint: String,
    ): ProviderMutationPersistenceResult.Failure = db.transaction { connection ->
        val existing = connection.existing(key) ?: return@transaction ProviderMutationPersistenceResult.Failure(
            code = ACTION_OUTCOME_UNKNOWN,
            message = CONFIGURATION_RETRY_REQUIRED_MESSAGE,
            replayed = true,
        )
        // An existing FINAL record is replayed instead of overwritten, so the first recorded
        // outcome stands.
        if (existing.state == ManagementActionState.FINAL) {
            return@transaction ProviderMutationPersistenceResult.Failure(
                requireNotNull(existing.errorCode),
                requireNotNull(existing.errorMessage),
                replayed = true,
                details = existing.errorDetails,
            )
        }
        // A differing fingerprint throws and the transaction writes nothing.
        check(existing.requestFingerprint == requestFingerprint)
        val failure = StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.FINAL,
            errorCode = ACTION_OUTCOME_UNKNOWN,
            errorMessage = CONFIGURATION_RETRY_REQUIRED_MESSAGE,
        )
        // After this write, any retry with the same key replays ACTION_OUTCOME_UNKNOWN through the
        // Failed admission branch.
        connection.finalize(key, failure)
        // replayed is false because this call recorded the failure itself.
        ProviderMutationPersistenceResult.Failure(ACTION_OUTCOME_UNKNOWN, CONFIGURATION_RETRY_REQUIRED_MESSAGE, replayed = false)
    }

    /**
     * Replay lookup shared by provider enable and removal. It returns null for an unused key, and
     * otherwise a replayed success, an unknown outcome for an unfinished record, or the stored
     * failure with its details.
     */
    private fun <T> Connection.existingMutation(
        key: String,
        requestFingerprint: String,
        result: (StoredManagementAction) -> T?,
    ): ProviderMutationPersistenceResult<T>? {
        val stored = existing(key) ?: return null
        if (stored.requestFingerprint != requestFingerprint) {
            return ProviderMutationPersistenceResult.IdempotencyConflict
        }
        // The selector decides which stored field counts as this mutation's success, so a receipt
        // for a different action kind under the same key falls through to the failure branches.
        result(stored)?.let { return ProviderMutationPersistenceResult.Ok(it, replayed = true) }
        // A PENDING record means the original attempt never recorded an outcome, so none can be
        // replayed.
        if (stored.state == ManagementActionState.PENDING) {
            return ProviderMutationPersistenceResult.Failure(
                ACTION_OUTCOME_UNKNOWN,
                "the original provider action did not finalize",
                replayed = true,
            )
        }
        return ProviderMutationPersistenceResult.Failure(
            requireNotNull(stored.errorCode),
            requireNotNull(stored.errorMessage),
            replayed = true,
            details = stored.errorDetails,
        )
    }

    /**
     * Stores a FINAL failure under the key and returns it, which makes rejections as durable as
     * successes. The details list, such as assigned model ids, is also replayed later.
     */
    private fun Connection.persistProviderFailure(
        key: String,
        requestFingerprint: String,
        code: String,
        message: String,
        details: List<String> = emptyList(),
    ): ProviderMutationPersistenceResult.Failure {
        insert(key, StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.FINAL,
            errorCode = code,
            errorMessage = message,
            errorDetails = details,
        ))
        // replayed is false on this first recording; later replays of the same record report true.
        return ProviderMutationPersistenceResult.Failure(code, message, replayed = false, details = details)
    }

    /**
     * Model counterpart of persistProviderFailure, with no details list.
     */
    private fun Connection.persistModelFailure(
        key: String, requestFingerprint: String, code: String, message: String,
    ): ModelEnabledPersistenceResult.Failure {
        insert(key, StoredManagementAction(
            requestFingerprint = requestFingerprint,
            state = ManagementActionState.FINAL,
            errorCode = code,
            errorMessage = message,
        ))
        return ModelEnabledPersistenceResult.Failure(code, message, replayed = false)
    }

    /**
     * Guard used by every call that closes or deletes a claim. It throws when the claim is gone,
     * already FINAL, held by another owner token, or made for a different request.
     */
    private fun Connection.requirePending(key: String, ownerToken: String, requestFingerprint: String) {
        // requireNotNull throws IllegalArgumentException, while the checks below throw
        // IllegalStateException.
        val stored = requireNotNull(existing(key)) { "provider action claim is missing" }
        check(stored.state == ManagementActionState.PENDING) { "provider action is already finalized" }
        check(stored.ownerToken == ownerToken) { "provider action claim owner changed" }
        check(stored.requestFingerprint == requestFingerprint) { "provider action fingerprint changed" }
    }

    /**
     * Returns the stored action for the key, or null when no row exists. A row whose JSON cannot
     * be decoded makes decodeFromString throw.
     */
    private fun Connection.existing(key: String): StoredManagementAction? =
        prepareStatement("SELECT result FROM provider_management_action WHERE \"key\" = ?").use { select ->
            select.setString(1, key)
            select.executeQuery().use { rows ->
                if (rows.next()) json.decodeFromString<StoredManagementAction>(rows.getString("result")) else null
            }
        }

    /**
     * Stores a new record with the current time as created_at; finalize later replaces result but
     * leaves created_at as first written.
     */
    private fun Connection.insert(key: String, action: StoredManagementAction) {
        prepareStatement("INSERT INTO provider_management_action(\"key\", result, created_at) VALUES(?,?,?)").use { insert ->
            insert.setString(1, key)
            insert.setString(2, json.encodeToString(action))
            insert.setString(3, Clock.System.now().toString())
            insert.executeUpdate()
        }
    }

    /**
     * Replaces the whole stored record, so every field the new record leaves at its default is
     * cleared, such as ownerToken and pendingProviderConfiguration.
     */
    private fun Connection.finalize(key: String, action: StoredManagementAction) {
        prepareStatement("UPDATE provider_management_action SET result = ? WHERE \"key\" = ?").use { update ->
            update.setString(1, json.encodeToString(action))
            update.setString(2, key)
            // Zero updated rows means the claim was deleted, for example by
            // abandonUnstartedProviderAction, between its check and this write.
            check(update.executeUpdate() == 1) { "provider action claim disappeared before completion" }
        }
    }

    /**
     * Copies usable provider and model action rows from the idempotency table once, gated by a
     * singleton marker row. Rows with the model-test prefix are not among those selected.
     */
    private fun migrateLegacyManagementActions() = db.transaction { connection ->
        val migrated = connection.prepareStatement(
            "SELECT 1 FROM provider_management_action_migration WHERE singleton_id = 1",
        ).use { it.executeQuery().use(ResultSet::next) }
        // Once the marker row exists, later constructions skip the copy entirely.
        if (migrated) return@transaction
        connection.prepareStatement(
            """
            SELECT "key", result, created_at
              FROM idempotency
             WHERE "key" LIKE 'provider-configure:%'
                OR "key" LIKE 'provider-action:%'
                OR "key" LIKE 'model-action:%'
            """.trimIndent(),
        ).use { select ->
            select.executeQuery().use { rows ->
                while (rows.next()) {
                    // Rows that do not decode as StoredManagementAction are skipped instead of
                    // failing the migration.
                    val action = runCatching {
                        json.decodeFromString<StoredManagementAction>(rows.getString("result"))
                    }.getOrNull() ?: continue
                    val key = rows.getString("key")
                    // Decoded rows are also skipped when they carry neither an outcome nor a
                    // resumable claim for their key prefix.
                    if (!key.validLegacyManagementAction(action)) continue
                    // Copies the row only when no action with the same key exists yet.
                    connection.prepareStatement(
                        """INSERT INTO provider_management_action("key", result, created_at)
                           SELECT ?, ?, ?
                           WHERE NOT EXISTS (
                               SELECT 1 FROM provider_management_action WHERE "key" = ?
                           )""",
                    ).use { insert ->
                        insert.setString(1, rows.getString("key"))
                        insert.setString(2, rows.getString("result"))
                        insert.setString(3, rows.getString("created_at"))
                        insert.setString(4, rows.getString("key"))
                        insert.executeUpdate()
                    }
                }
            }
        }
        // The marker is written only after the copy loop ends. If anything above throws, no marker
        // is written and the next construction retries the copy, where NOT EXISTS skips keys
        // already copied.
        connection.prepareStatement("INSERT INTO provider_management_action_migration(singleton_id) VALUES(1)")
            .use { it.executeUpdate() }
    }

    /**
     * Decides whether a legacy row carries something this repository can replay or resume for its
     * key prefix. Rows with any other prefix are rejected.
     */
    private fun String.validLegacyManagementAction(action: StoredManagementAction): Boolean {
        // A failure counts only when both code and message are non-blank, since replay paths call
        // requireNotNull on both.
        val finalFailure = !action.errorCode.isNullOrBlank() && !action.errorMessage.isNullOrBlank()
        return when {
            // Example: a provider-configure row in state PENDING with a configuration intent
            // passes and later shows up in recovery; a PENDING row without one is dropped.
            startsWith("provider-configure:") ->
                action.configureProviderResult != null || finalFailure ||
                    action.state == ManagementActionState.PENDING && action.pendingProviderConfiguration != null
            startsWith("provider-action:") ->
                action.providerTestResult != null || action.providerRefreshResult != null ||
                    action.providerEnabledResult != null || action.removeProviderResult != null || finalFailure ||
                    action.state == ManagementActionState.PENDING && action.ownerToken != null
            // Model enable rows need a result or a complete failure; PENDING model rows are never
            // copied.
            startsWith("model-action:") -> action.modelEnabledResult != null || finalFailure
            else -> false
        }
    }

    /**
     * Example: key "abc" for provider "p1" becomes "provider-action:p1:abc", which places it under
     * the prefix scanned by pendingProviderCredentialRemovals and the migration.
     */
    private fun String.providerActionKey(providerId: String) = "provider-action:$providerId:$this"

    /**
     * MessageDigest.isEqual compares the whole byte arrays without returning at the first
     * differing byte; a different length gives false.
     */
    private fun String.secretsEqual(other: String) =
        MessageDigest.isEqual(toByteArray(Charsets.UTF_8), other.toByteArray(Charsets.UTF_8))

    /**
     * Error codes and messages shared by the replay and failure paths.
     */
    private companion object {
        const val ACTION_IN_PROGRESS = "ACTION_IN_PROGRESS"
        // Reported when a stored action never reached an outcome that can be replayed, either
        // still PENDING or finalized as unverifiable.
        const val ACTION_OUTCOME_UNKNOWN = "ACTION_OUTCOME_UNKNOWN"
        // Stored as the message of an unverifiable configuration, so every retry with that key
        // sees the same instruction.
        const val CONFIGURATION_RETRY_REQUIRED_MESSAGE =
            "The original provider credential was not stored and cannot be replayed safely; start a new request."
    }
}
