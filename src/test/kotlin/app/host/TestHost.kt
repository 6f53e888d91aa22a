/*
 * Test fixture that wires a real ModelRegistry to a temporary database file, an in-memory
 * credential map, a list that records every broadcast event, and a switch that decides whether
 * personal execution is admitted. Providers are configured through the action repository, with
 * secrets stored in the map under "cred-<providerId>". The refresh helper then asks the registry
 * for models and reads them back from it, so a provider must be configured before it is refreshed.
 */
package app.host

import app.host.account.PersonalExecutionDeniedException
import app.host.persistence.Database
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ProviderActionRepository
import app.host.persistence.ProviderMutationPersistenceResult
import app.host.persistence.ProviderRepository
import app.host.provider.ModelProviderAdapter
import app.host.provider.ModelProviderFactory
import app.host.provider.ModelRegistry
import app.host.provider.ProviderConfig
import app.host.security.SecureCredentialStore
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ConfigureProviderResponse
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.RefreshProviderRequest
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

/** The host's part, as the tests play it: a map-backed keychain, a recording broadcaster, a refusing admission. */
class TestHost(
    allowDevelopment: Boolean = true,
    factoryOf: ((SecureCredentialStore) -> ModelProviderFactory)? = null,
    modelTestTimeoutMillis: Long = 30_000,
) {
    /**
     * Shared credential store: the keychain reads it, credentialAvailable checks its keys, and
     * configureResult writes to it.
     */
    val secrets = ConcurrentHashMap<String, String>()
    /**
     * The registry's broadcaster callback appends here; a copy-on-write list lets events() iterate
     * while the registry is still appending.
     */
    val events = CopyOnWriteArrayList<EventEnvelope>()
    /**
     * Starts false, so every admission check throws until a test sets this to true.
     */
    var admitPersonalExecution = false
    val keychain = SecureCredentialStore { secrets[it] }
    /**
     * Each TestHost gets its own new temp file, so providers and assignments are never shared
     * between instances.
     */
    val db = Database(Files.createTempFile("colter-test", ".db").toString())
    val providers = ProviderRepository(db)
    val assignments = ModelAssignmentRepository(db)
    val actions = ProviderActionRepository(providers)
    val factory = factoryOf?.invoke(keychain) ?: ModelProviderFactory(keychain, allowDevelopmentProviders = allowDevelopment)
    val registry = ModelRegistry(
        providers,
        assignments,
        factory,
        { events += it },
        {
            // The field is read on every check, so changing admitPersonalExecution after
            // construction still takes effect.
            if (!admitPersonalExecution) {
                throw PersonalExecutionDeniedException("PERSONAL_EXECUTION_DENIED", "personal execution is not allowed")
            }
        },
        credentialAvailable = { secrets.containsKey(it) },
        actionRepository = actions,
        modelTestTimeoutMillis = modelTestTimeoutMillis,
    )

    /**
     * Returns a filtered copy, so later events do not appear in it.
     */
    fun events(type: EventType) = events.filter { it.type == type }

    companion object {
        /** A registry whose development adapters are [adapt]ed, for runs that must stall or fail on cue. */
        fun adapted(adapt: (ProviderConfig) -> ModelProviderAdapter, modelTestTimeoutMillis: Long = 30_000) = TestHost(
            factoryOf = { keychain ->
                object : ModelProviderFactory(keychain, allowDevelopmentProviders = true) {
                    // Every config the registry asks the factory to build goes to adapt.
                    override fun create(config: ProviderConfig) = adapt(config)
                }
            },
            modelTestTimeoutMillis = modelTestTimeoutMillis,
        )
    }

    /**
     * Returns the raw persistence result so tests can see outcomes that are not Ok. The
     * fingerprint holds only whether a secret exists, not its value: DEVELOPMENT with no endpoint
     * gives "DEVELOPMENT|DEVELOPMENT provider|null|null|false".
     */
    fun configureResult(
        type: ProviderType,
        key: String = UUID.randomUUID().toString(),
        endpoint: String? = null,
        secret: String? = null,
        deploymentName: String? = null,
        location: ExecutionLocation = if (type == ProviderType.OLLAMA || type == ProviderType.DEVELOPMENT) {
            // OLLAMA and DEVELOPMENT default to local execution; every other type defaults to
            // cloud.
            ExecutionLocation.LOCAL
        } else {
            ExecutionLocation.CLOUD
        },
        label: String = "$type provider",
    ): ProviderMutationPersistenceResult<ConfigureProviderResponse> = actions.configureProvider(
        idempotencyKey = key,
        requestFingerprint = listOf(type, label, endpoint, deploymentName, secret != null).joinToString("|"),
        type = type,
        label = label,
        endpoint = endpoint,
        executionLocation = location,
        privacyClassification = if (location == ExecutionLocation.LOCAL) {
            // Privacy follows location: local maps to LOCAL_ONLY and cloud to PUBLIC_CLOUD.
            PrivacyClassification.LOCAL_ONLY
        } else {
            PrivacyClassification.PUBLIC_CLOUD
        },
        enabled = true,
        secret = secret,
        deploymentName = deploymentName,
        credentialStoreNamespace = "test",
        canResolveStorageNamespace = { true },
        storeCredential = { providerId, value -> "cred-$providerId".also { secrets[it] = value } },
        retrieveCredentialByProviderId = { secrets["cred-$it"] },
    )

    /**
     * Uses a fresh random idempotency key; the cast throws ClassCastException if the result is not
     * Ok.
     */
    fun configure(type: ProviderType, endpoint: String? = null, secret: String? = null, deploymentName: String? = null): String =
        (configureResult(type, endpoint = endpoint, secret = secret, deploymentName = deploymentName)
            as ProviderMutationPersistenceResult.Ok).result.providerId

    /** Configures and refreshes a provider; returns the registry ids of its models by provider model id. */
    fun refreshed(type: ProviderType, endpoint: String? = null, secret: String? = null, deploymentName: String? = null): Map<String, String> {
        val providerId = configure(type, endpoint, secret, deploymentName)
        // Each refresh sends a new random request key.
        val refresh = runBlocking { registry.refreshProvider(providerId, RefreshProviderRequest(UUID.randomUUID().toString())) }
        // Throws IllegalStateException carrying the non-Ok result.
        check(refresh is ModelRegistry.ActionResult.Ok) { "refresh failed: $refresh" }
        // Only models of this provider are kept; if two share a modelId, associate keeps the last
        // one.
        return registry.listModels().filter { it.providerId == providerId }.associate { it.modelId to it.id }
    }
}
