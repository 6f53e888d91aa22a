/*
 * Builds the host-side adapter for each model provider type, sharing one lazily built HTTP client
 * between them. create runs supports first, so a disabled development type or an on-device type
 * throws an IllegalStateException before any adapter is built. Anthropic and XAI adapters get a
 * client derived from the shared one, and that derived client is closed when the shared client's
 * job completes. A top-level function reads environment variables to decide whether development
 * providers may be enabled.
 */
package app.host.provider

import app.host.model.impl.DevelopmentProviderAdapter
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.ProviderType
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.job
import kotlinx.serialization.json.Json

open class ModelProviderFactory(
    private val credentials: SecureCredentialStore,
    private val httpTimeoutMs: Long = 30_000,
    private val allowDevelopmentProviders: Boolean = false,
) {
    /**
     * Built on first access: JSON encodes default values and ignores unknown response fields, and
     * requests time out after httpTimeoutMs (30 000 ms by default).
     */
    val httpClient: HttpClient by lazy {
        HttpClient(CIO) {
            followRedirects = false
            install(HttpTimeout) { requestTimeoutMillis = httpTimeoutMs }
            install(ContentNegotiation) {
                json(
                    Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                    },
                )
            }
        }
    }

    /** Client for the official cloud providers; derived from [httpClient] with redirects disabled. */
    private val officialCloudHttpClient: HttpClient by lazy {
        officialCloudTransportClient(httpClient)
    }

    /**
     * DEVELOPMENT follows the constructor flag, ON_DEVICE is never supported and every other type
     * is supported; subclasses may override this.
     */
    open fun supports(type: ProviderType): Boolean = when (type) {
        ProviderType.DEVELOPMENT -> allowDevelopmentProviders
        ProviderType.ON_DEVICE -> false
        else -> true
    }

    open fun create(config: ProviderConfig): ModelProviderAdapter {
        // check throws IllegalStateException carrying the message chosen for the type.
        check(supports(config.type)) {
            when (config.type) {
                ProviderType.DEVELOPMENT ->
                    "Development model providers are disabled for this application channel."
                ProviderType.ON_DEVICE ->
                    "ON_DEVICE providers execute on the mobile client, not on the host."
                else -> "Provider type ${config.type} is unavailable."
            }
        }
        return when (config.type) {
            ProviderType.DEVELOPMENT -> DevelopmentProviderAdapter(config)
            // Not reached while supports returns false for ON_DEVICE, but the branch keeps the
            // when exhaustive.
            ProviderType.ON_DEVICE -> error("ON_DEVICE providers execute on the mobile client, not on the host")
            ProviderType.OLLAMA -> OllamaProviderAdapter(config, httpClient)
            ProviderType.AZURE_AI_FOUNDRY -> AzureAiFoundryProviderAdapter(config, credentials, httpClient)
            ProviderType.OPENAI_COMPATIBLE -> OpenAiCompatibleProviderAdapter(config, credentials, httpClient)
            ProviderType.ANTHROPIC -> AnthropicProviderAdapter(config, credentials, officialCloudHttpClient)
            ProviderType.XAI -> OpenAiCompatibleProviderAdapter(config, credentials, officialCloudHttpClient)
        }
    }
}

/**
 * True only when explicitly requested, not hosted, and the channel is null, blank or "dev" after
 * trimming and ignoring case; for example, channel " Dev " with a request and no hosted mode gives
 * true.
 */
fun developmentModelProvidersAllowed(
    channel: String? = System.getenv("COLTER_KEYCHAIN_CHANNEL"),
    explicitlyRequested: Boolean = System.getenv("COLTER_DEV_MODEL").equals("true", ignoreCase = true),
    hostedMode: Boolean = System.getenv("COLTER_HOSTED_MODE").equals("true", ignoreCase = true),
): Boolean = explicitlyRequested && !hostedMode &&
    (channel.isNullOrBlank() || channel.trim().equals("dev", ignoreCase = true))

/** Derives a client that does not follow redirects and is closed together with the shared client. */
fun officialCloudTransportClient(sharedHttpClient: HttpClient): HttpClient {
    val client = sharedHttpClient.config { followRedirects = false }
    // Closes the derived client when the shared client's job ends.
    sharedHttpClient.coroutineContext.job.invokeOnCompletion {
        client.close()
    }
    return client
}
