package app.host.provider

import app.host.model.ssrf.SsrfGuard
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * AZURE_AI_FOUNDRY provider adapter with health check and chat streaming.
 *
 * Chat requests use
 * `{endpoint}/openai/deployments/{deploymentName}/chat/completions?api-version=...`
 * with the API key in the `api-key` header.
 *
 * CLOUD execution location. Uses shared ProviderConfig and ModelProviderAdapter.
 */
class AzureAiFoundryProviderAdapter(
    internal val config: ProviderConfig,
    private val credentials: SecureCredentialStore,
    internal val http: HttpClient
) : ModelProviderAdapter {

    override val providerId: String = config.id
    override val type: ProviderType = ProviderType.AZURE_AI_FOUNDRY
    override val executionLocation: ExecutionLocation = ExecutionLocation.CLOUD
    override val privacyClassification: PrivacyClassification = config.privacyClassification

    /**
     * The parser ignores undeclared fields, so extra completion fields such as ids or usage do not
     * fail decoding. A missing choices, message, role or content field, or a null value for one of
     * them, still raises SerializationException.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns null when either endpoint or deploymentName is missing. Trailing slashes are trimmed
     * first, so a base ending in "/" still yields a single "/" before
     * "openai/deployments/{deployment}/chat/completions".
     */
    internal fun endpoint(): String? {
        val base = config.endpoint?.trimEnd('/') ?: return null
        val deployment = config.deploymentName ?: return null
        return "$base/openai/deployments/$deployment/chat/completions?api-version=$API_VERSION"
    }

    /**
     * Null when there is no credentialRef. Otherwise it returns whatever the store gives back for
     * that reference.
     */
    internal fun apiKey(): String? = config.credentialRef?.let { credentials.retrieve(it) }

    /**
     * The steps run in order: the SSRF check on the raw endpoint, then building the URL, then
     * looking up the key. Each failure returns UNAVAILABLE before any request is sent. Only
     * IOException, SerializationException and ProviderException are caught; any other exception
     * propagates to the caller.
     */
    override suspend fun checkHealth(): HealthResult {
        // A missing endpoint skips the guard and falls through to the null check on endpoint()
        // below.
        config.endpoint?.let { base ->
            val result = SsrfGuard.validate(base, false)
            if (result is SsrfGuard.Result.Rejected) {
                return HealthResult(HealthStatus.UNAVAILABLE, result.reason)
            }
        }
        val url = endpoint()
            ?: return HealthResult(HealthStatus.UNAVAILABLE, "endpoint and deploymentName are required")
        val key = apiKey() ?: return HealthResult(HealthStatus.UNAVAILABLE, "no API key stored for provider")
        // The elapsed time is reported only in the ONLINE result.
        val start = System.currentTimeMillis()
        return try {
            http.preparePost(url) {
                contentType(ContentType.Application.Json)
                header("api-key", key)
                // The probe is a single non-streaming user message capped at one token, so the
                // check costs at most one generated token.
                setBody(ChatRequest(messages = listOf(ChatMessage("user", "ping")), stream = false, maxTokens = 1))
            }.execute { response ->
                if (response.status.isSuccess()) {
                    val body = readProviderMetadata(providerId, response, "Azure health response")
                    val completion = json.decodeFromString(HealthCompletion.serializer(), body)
                    // At least one choice with the role "assistant" is required. An empty choices
                    // list yields UNAVAILABLE rather than ONLINE.
                    if (completion.choices.any { it.message.role == "assistant" }) {
                        HealthResult(HealthStatus.ONLINE, "Azure deployment reachable", System.currentTimeMillis() - start)
                    } else {
                        HealthResult(HealthStatus.UNAVAILABLE, "Azure returned no completion")
                    }
                } else {
                    // On a non-success status, the body is passed to closeProviderResponse without
                    // being read, and the status code goes into the message.
                    closeProviderResponse(response.providerResponseChannel())
                    HealthResult(HealthStatus.UNAVAILABLE, "Azure responded HTTP ${response.status.value}")
                }
            }
        } catch (_: IOException) {
            HealthResult(HealthStatus.UNAVAILABLE, "Azure is not reachable")
        } catch (_: SerializationException) {
            HealthResult(HealthStatus.UNAVAILABLE, "Azure returned an invalid completion")
        } catch (error: ProviderException) {
            // Falls back to a fixed text when the exception carries no message.
            HealthResult(HealthStatus.UNAVAILABLE, error.message ?: "Azure returned an invalid completion")
        }
    }

    /** Returns the configured deployment as the only model. */
    override suspend fun listModels(): List<DiscoveredModel> {
        // Throws instead of returning an empty list. The deployment name fills both of the first
        // two DiscoveredModel arguments.
        val deployment = config.deploymentName
            ?: throw ProviderException(providerId, "deploymentName is required")
        return listOf(
            DiscoveredModel(
                deployment,
                deployment,
                ModelCapabilityDto(true)
            )
        )
    }

    /**
     * Usage is not requested here, and the events are reduced to plain text by textDeltas.
     */
    override fun streamChat(modelId: String, prompt: String): Flow<String> =
        streamCompletion(modelId, prompt, includeUsage = false).textDeltas()

    override fun streamChatWithUsage(modelId: String, prompt: String): Flow<ModelStreamEvent> =
        streamCompletion(modelId, prompt, includeUsage = true)

    /**
     * The flow is cold, so no request is made until a collector starts it. The closure holds this
     * adapter together with the call arguments.
     */
    private fun streamCompletion(
        modelId: String,
        prompt: String,
        includeUsage: Boolean
    ): Flow<ModelStreamEvent> =
        flow(AzureAiFoundryProviderAdapterStreamCompletionClosure(modelId, this, prompt, includeUsage))

    /**
     * Vision is reported as unsupported for every model id.
     */
    override suspend fun supportsVision(modelId: String): Boolean = false

    /**
     * Because this goes through listModels, it throws ProviderException when deploymentName is
     * missing. Any id other than the deployment name gets a default ModelCapabilityDto.
     */
    override suspend fun capabilities(modelId: String): ModelCapabilityDto {
        val models = listModels()
        return models.find { it.modelId == modelId }?.capabilities ?: ModelCapabilityDto()
    }

    @Serializable internal data class ChatMessage(val role: String, val content: String)
    /**
     * stream defaults to true, while maxTokens and streamOptions stay null unless they are set.
     * SerialName maps these to the snake_case wire keys.
     */
    @Serializable
    internal data class ChatRequest(
        val messages: List<ChatMessage>,
        val stream: Boolean = true,
        @SerialName("max_tokens") val maxTokens: Int? = null,
        @SerialName("stream_options") val streamOptions: StreamOptions? = null
    )
    @Serializable internal data class StreamOptions(@SerialName("include_usage") val includeUsage: Boolean = true)
    @Serializable private data class CompletionChoice(val message: ChatMessage)
    /**
     * Models only the choices array, which checkHealth needs to confirm an assistant reply.
     */
    @Serializable private data class HealthCompletion(val choices: List<CompletionChoice>)

    private companion object {
        const val API_VERSION = "2024-10-21"
    }
}
