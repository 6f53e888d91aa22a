/*
 * Connects the host to Anthropic's public model API for catalogue discovery, per-model admission,
 * health checks and streamed chat. The constructor pins the configuration to the official
 * endpoint. Each outgoing request first calls apiKey and validateEndpoint, then reads its body
 * through readJson, which caps the size and turns bad status or JSON into ProviderException.
 * listModels supports checkHealth, and admittedModel supports capabilities. Streaming builds a
 * flow from a separate block object that is given the prompt, this adapter and the model id.
 */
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
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Anthropic model ids that are safe as one path segment of `/v1/models/{id}`. */
internal val anthropicModelId = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,199}")

/** Only the official `https://api.anthropic.com` (optionally `/v1`) is allowed; an absent endpoint means it. */
fun anthropicEndpointAllowed(endpoint: String?): Boolean = officialEndpoint(endpoint, "api.anthropic.com") != null

@Suppress("CyclomaticComplexMethod", "LongMethod")
class AnthropicProviderAdapter(
    private val config: ProviderConfig,
    private val credentials: SecureCredentialStore,
    internal val http: HttpClient,
) : ModelProviderAdapter {

    override val providerId: String = config.id

    override val type: ProviderType = ProviderType.ANTHROPIC

    override val executionLocation: ExecutionLocation = ExecutionLocation.CLOUD

    override val privacyClassification: PrivacyClassification = PrivacyClassification.PUBLIC_CLOUD

    /**
     * ignoreUnknownKeys lets responses carry fields beyond those declared in ModelsPage and
     * ModelInfo without failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A config of another type or location, with a non-official endpoint or with any
     * deploymentName, fails here with IllegalArgumentException, so no instance exists for it.
     */
    init {
        require(
            config.type == ProviderType.ANTHROPIC
                && config.executionLocation == ExecutionLocation.CLOUD
                && config.privacyClassification == PrivacyClassification.PUBLIC_CLOUD
                && anthropicEndpointAllowed(config.endpoint)
                && config.deploymentName == null,
        ) {
            "Anthropic configuration must use its official public-cloud API without a deployment override"
        }
    }

    /**
     * The key is read from the store on every request, so disabling the provider or removing the
     * credential applies to the next call. Only 1 to 16,384 characters in 0x21..0x7E pass, so a
     * key with a space or trailing newline is rejected before it reaches the x-api-key header.
     */
    internal fun apiKey(): String {
        if (!config.enabled) throw ProviderException(providerId, "Anthropic provider is disabled")
        val secret = config.credentialRef?.let(credentials::retrieve)
            ?: throw ProviderException(providerId, "no Anthropic API key configured for this application channel")
        if (secret.isEmpty() || secret.length > 16_384 || !secret.all { it.code in 0x21..0x7E }) {
            throw ProviderException(providerId, "Anthropic API key is invalid")
        }
        return secret
    }

    /**
     * This checks the fixed Anthropic URL, not config.endpoint, and passes SsrfGuard's rejection
     * reason through as the exception message.
     */
    internal fun validateEndpoint() {
        val result = SsrfGuard.validate("https://api.anthropic.com", false)
        if (result is SsrfGuard.Result.Rejected) {
            throw ProviderException(providerId, result.reason)
        }
    }

    /**
     * Latency is measured only on success. IOException and ProviderException become UNAVAILABLE,
     * and any other exception propagates to the caller.
     */
    override suspend fun checkHealth(): HealthResult {
        val start = System.currentTimeMillis()
        return try {
            listModels()
            HealthResult(
                HealthStatus.ONLINE,
                "Anthropic model catalogue reachable",
                System.currentTimeMillis() - start,
            )
        } catch (_: IOException) {
            HealthResult(HealthStatus.UNAVAILABLE, "Anthropic endpoint is not reachable")
        } catch (e: ProviderException) {
            HealthResult(HealthStatus.UNAVAILABLE, e.message ?: "Anthropic returned an invalid response")
        }
    }

    @Suppress("ReturnCount")
    override suspend fun listModels(): List<DiscoveredModel> {
        val discovered = ArrayList<DiscoveredModel>()
        val ids = mutableSetOf<String>()
        val cursors = mutableSetOf<String>()
        var cursor: String? = null
        repeat(20) {
            val key = apiKey()
            validateEndpoint()
            val page = http.prepareGet("https://api.anthropic.com/v1/models") {
                header("x-api-key", key)
                header("anthropic-version", "2023-06-01")
                parameter("limit", 100)
                parameter("lifecycle", "active")
                cursor?.let { parameter("after_id", it) }
            }.execute { response -> readJson(response, ModelsPage.serializer(), "model discovery") }
            // The request asked for limit 100, so a longer page is treated as malformed rather
            // than truncated.
            if (page.data.size > 100) invalidCatalogue()
            page.data.forEach { model ->
                validateModel(model)
                if (!ids.add(model.id)) invalidCatalogue()
                discovered += DiscoveredModel(
                    model.id,
                    model.displayName,
                    ModelCapabilityDto(true),
                    model.maxInputTokens,
                )
            }
            if (!page.hasMore) return discovered
            // The next page starts after the last model of this one; repeated cursors are rejected.
            val nextCursor = page.lastId ?: invalidCatalogue()
            // lastId must equal the id of the page's final model. For example, an empty page with
            // has_more true and a last_id compares null against that id and is rejected.
            if (page.lastId != page.data.lastOrNull()?.id || !cursors.add(nextCursor)) invalidCatalogue()
            cursor = nextCursor
        }
        throw ProviderException(providerId, "Anthropic model catalogue exceeds the supported size")
    }

    /**
     * The regex check runs before the id is put into the URL, so it stays one path segment. The
     * returned id must match the requested id exactly.
     */
    internal suspend fun admittedModel(modelId: String): ModelInfo {
        if (!anthropicModelId.matches(modelId)) {
            throw ProviderException(providerId, "Anthropic model ID is invalid")
        }
        val key = apiKey()
        validateEndpoint()
        val model = http.prepareGet("https://api.anthropic.com/v1/models/$modelId") {
            header("x-api-key", key)
            header("anthropic-version", "2023-06-01")
        }.execute { response -> readJson(response, ModelInfo.serializer(), "model admission") }
        validateModel(model)
        if (model.id != modelId) {
            throw ProviderException(providerId, "Anthropic model metadata does not match the selected model")
        }
        return model
    }

    /**
     * Null token limits are accepted, but zero or negative ones are not. Any model whose lifecycle
     * is not "active" fails, matching the lifecycle=active filter used in discovery.
     */
    private fun validateModel(model: ModelInfo) {
        if (!anthropicModelId.matches(model.id)
            || model.displayName.isBlank()
            || model.displayName.length > 300
            || model.lifecycle != "active"
            || model.maxInputTokens.let { it != null && it <= 0 }
            || model.maxTokens.let { it != null && it <= 0 }
        ) {
            invalidCatalogue()
        }
    }

    private fun invalidCatalogue(): Nothing =
        throw ProviderException(providerId, "Anthropic returned an invalid or inactive model catalogue")

    /**
     * Only the text deltas of the usage-aware stream are kept, and other events are dropped.
     */
    override fun streamChat(modelId: String, prompt: String): Flow<String> =
        streamChatWithUsage(modelId, prompt).textDeltas()

    override fun streamChatWithUsage(modelId: String, prompt: String): Flow<ModelStreamEvent> =
        flow(AnthropicProviderAdapterStreamChatWithUsageClosure(prompt, this, modelId))

    /**
     * Returns false without contacting the API.
     */
    override suspend fun supportsVision(modelId: String): Boolean = false

    /**
     * This makes a network call and throws for an unknown, inactive or mismatched model. Only then
     * does it return a fixed capability value.
     */
    override suspend fun capabilities(modelId: String): ModelCapabilityDto {
        admittedModel(modelId)
        return ModelCapabilityDto(true)
    }

    /** Read a JSON response with a bounded accumulation cap. */
    private suspend fun <T> readJson(
        response: HttpResponse,
        serializer: DeserializationStrategy<T>,
        operation: String,
    ): T {
        // The channel is taken before the status check, so the finally block closes it on every
        // path, including error statuses.
        val channel = response.providerResponseChannel()
        try {
            if (!response.status.isSuccess()) {
                throw ProviderException(providerId, "Anthropic $operation HTTP ${response.status.value}")
            }
            val body = StringBuilder()
            // Each line is counted with its restored newline. For example, with 1,048,000
            // characters stored, a 600-character line makes 1,048,601, which exceeds 1,048,576 and
            // throws.
            while (!channel.isClosedForRead) {
                val line = channel.readUTF8Line(1_048_576) ?: break
                if (body.length + line.length + 1 > 1_048_576) {
                    throw ProviderException(providerId, "Anthropic metadata exceeds the supported size")
                }
                body.append(line).append('\n')
            }
            return try {
                json.decodeFromString(serializer, body.toString())
            } catch (_: SerializationException) {
                throw ProviderException(providerId, "Anthropic returned invalid $operation metadata")
            }
        } finally {
            closeProviderResponse(channel)
        }
    }

    /**
     * The role defaults to "user" when none is given.
     */
    @Serializable internal data class Message(val content: String, val role: String = "user")

    /**
     * stream defaults to true, so a request built with only model, maxTokens and messages asks for
     * a streamed reply.
     */
    @Serializable
    internal data class MessageRequest(
        val model: String,
        @SerialName("max_tokens") val maxTokens: Int,
        val messages: List<Message>,
        val stream: Boolean = true,
    )

    /**
     * lastId is optional in the JSON but required by listModels whenever hasMore is true.
     */
    @Serializable private data class ModelsPage(
        val data: List<ModelInfo>,
        @SerialName("has_more") val hasMore: Boolean,
        @SerialName("last_id") val lastId: String? = null,
    )

    @Serializable internal data class ModelInfo(
        val id: String,
        @SerialName("display_name") val displayName: String,
        val lifecycle: String,
        @SerialName("max_input_tokens") val maxInputTokens: Int? = null,
        @SerialName("max_tokens") val maxTokens: Int? = null,
    )
}
