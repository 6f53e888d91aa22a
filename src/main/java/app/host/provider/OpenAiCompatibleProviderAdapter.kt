/*
 * Adapts an OpenAI-style HTTP API, or xAI over the same transport, to the provider interface.
 * Health checks and model discovery both read the model catalogue, and chat sends one user message
 * as a streamed POST to chat completions. The base URL is fixed at construction: xAI must use its
 * canonical endpoint, and other providers fall back to the official OpenAI host. Every network
 * path first passes the base through SsrfGuard and reads the API key from the credential store on
 * each call. The streamed body is handed to a closure that parses it and emits events into the
 * flow.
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
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class OpenAiCompatibleProviderAdapter(
    private val config: ProviderConfig,
    private val credentials: SecureCredentialStore,
    private val http: HttpClient,
) : ModelProviderAdapter {
    override val providerId: String = config.id
    override val type: ProviderType = config.type
    /**
     * Always CLOUD, whatever the configured location; that setting is only checked for xAI below.
     */
    override val executionLocation: ExecutionLocation = ExecutionLocation.CLOUD
    override val privacyClassification: PrivacyClassification = config.privacyClassification
    init {
        // Any other provider type fails construction with IllegalArgumentException.
        require(config.type in setOf(ProviderType.OPENAI_COMPATIBLE, ProviderType.XAI)) { "provider type does not use the OpenAI-compatible transport" }
        // providerId is already set here because properties and init blocks run in declaration
        // order.
        if (config.type == ProviderType.XAI) {
            if (config.executionLocation != ExecutionLocation.CLOUD || config.privacyClassification != PrivacyClassification.PUBLIC_CLOUD)
                throw ProviderException(providerId, "xAI requires an explicitly configured public-cloud provider")
        }
    }
    private val base = if (config.type == ProviderType.XAI) canonicalXaiEndpoint(config.endpoint)
        ?: throw ProviderException(providerId, "xAI requires its official HTTPS endpoint")
    else config.endpoint?.trimEnd('/') ?: "https://api.openai.com"
    private val modelCataloguePath = if (config.type == ProviderType.XAI) "/v1/language-models" else "/v1/models"

    /**
     * Null when no credential reference is configured; otherwise whatever the store returns.
     */
    private fun apiKey(): String? = config.credentialRef?.let { credentials.retrieve(it) }

    override suspend fun checkHealth(): HealthResult {
        // A rejected base is reported before the key is checked, so an unsafe endpoint shows
        // UNAVAILABLE even without a key.
        val guard = SsrfGuard.validate(base, false)
        if (guard is SsrfGuard.Result.Rejected)
            return HealthResult(HealthStatus.UNAVAILABLE, guard.reason)
        // A missing key reports OFFLINE, which is kept apart from an unreachable endpoint.
        val key = apiKey() ?: return HealthResult(HealthStatus.OFFLINE, "no API key configured")
        // Latency covers only the catalogue read.
        val started = System.currentTimeMillis()
        return try {
            readModels(key)
            HealthResult(
                HealthStatus.ONLINE,
                if (type == ProviderType.XAI) "xAI endpoint reachable" else "OpenAI-compatible endpoint reachable",
                System.currentTimeMillis() - started,
            )
        } catch (_: IOException) {
            HealthResult(HealthStatus.UNAVAILABLE, "endpoint is not reachable")
        } catch (e: ProviderException) {
            // Other exception types are not caught and propagate to the caller.
            HealthResult(HealthStatus.UNAVAILABLE, e.message ?: "endpoint returned an invalid response")
        }
    }

    /**
     * The property name is the JSON key, so only a contextLength field fills it; an absent one
     * stays null.
     */
    @Serializable private data class ModelObj(val id: String, val contextLength: Int? = null)
    @Serializable private data class ModelsResponse(val data: List<ModelObj>)
    /**
     * Both modality lists are required, so an entry without them fails decoding and is reported as
     * an invalid catalogue.
     */
    @Serializable private data class XaiModelObj(
        val id: String,
        @SerialName("input_modalities") val inputModalities: List<String>,
        @SerialName("output_modalities") val outputModalities: List<String>,
    )
    @Serializable private data class XaiModelsResponse(val models: List<XaiModelObj>)
    /**
     * Catalogue fields that are not declared here are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Unlike checkHealth, this checks the key before the guard.
     */
    override suspend fun listModels(): List<DiscoveredModel> {
        val key = apiKey() ?: throw ProviderException(providerId, "no API key configured")
        val guard = SsrfGuard.validate(base, false)
        if (guard is SsrfGuard.Result.Rejected) throw ProviderException(providerId, guard.reason)
        return readModels(key)
    }

    /**
     * The body is read and decoded inside execute, before the response is released.
     */
    internal suspend fun readModels(key: String): List<DiscoveredModel> =
        http.prepareGet(base + modelCataloguePath) { bearerAuth(key) }.execute { response ->
            decodeModels(readProviderMetadata(providerId, response, "model discovery"))
        }

    private fun decodeModels(body: String): List<DiscoveredModel> = try {
        // The duplicate check compares counts: ids [a, b, a] give 2 distinct against 3 entries, so
        // the catalogue is rejected. A model streams only if "text" is in both its input and
        // output modalities.
        if (type == ProviderType.XAI) {
            val models = json.decodeFromString<XaiModelsResponse>(body).models
            // Reject catalogues with blank or duplicate model ids.
            if (models.any { it.id.isBlank() } || models.map { it.id }.distinct().size != models.size)
                throw ProviderException(providerId, "endpoint returned an invalid model catalogue")
            models.map {
                DiscoveredModel(it.id, it.id, ModelCapabilityDto(
                    streaming = "text" in it.inputModalities && "text" in it.outputModalities,
                ))
            }
        } else json.decodeFromString<ModelsResponse>(body).data.map {
            DiscoveredModel(it.id, it.id, capabilities = ModelCapabilityDto(streaming = true), contextCapacity = it.contextLength)
        }
    } catch (_: SerializationException) {
        throw ProviderException(providerId, "endpoint returned an invalid model catalogue")
    }

    override fun streamChat(modelId: String, prompt: String): Flow<String> =
        streamCompletion(modelId, prompt, includeUsage = false).textDeltas()

    override fun streamChatWithUsage(modelId: String, prompt: String): Flow<ModelStreamEvent> =
        // Usage reporting is only requested from xAI and the official OpenAI endpoint.
        streamCompletion(
            modelId,
            prompt,
            includeUsage = type == ProviderType.XAI || base == "https://api.openai.com",
        )

    private fun streamCompletion(
        modelId: String,
        prompt: String,
        includeUsage: Boolean,
    ): Flow<ModelStreamEvent> = flow {
        // The flow is cold, so the guard and key checks run on each collection rather than when
        // the flow is built.
        val guard = SsrfGuard.validate(base, false)
        if (guard is SsrfGuard.Result.Rejected) throw ProviderException(providerId, guard.reason)
        val key = apiKey() ?: throw ProviderException(providerId, "no API key configured")
        // The closure gets this flow's collector, so the events it parses go straight downstream.
        http.preparePost("$base/v1/chat/completions") {
            contentType(ContentType.Application.Json); bearerAuth(key)
            setBody(ChatRequest(modelId, listOf(ChatMessage("user", prompt)), true, if (includeUsage) StreamOptions() else null))
        }.execute(OpenAiCompatibleProviderAdapterStreamCompletionClosure(this@OpenAiCompatibleProviderAdapter, this))
    }

    /**
     * This adapter never reports vision support, so the multimodal path rejects images for its
     * models.
     */
    override suspend fun supportsVision(modelId: String): Boolean = false

    /**
     * Fetches the whole catalogue on each call, so it needs a key and network access. An unlisted
     * model defaults to streaming unless the provider is xAI.
     */
    override suspend fun capabilities(modelId: String): ModelCapabilityDto =
        listModels().firstOrNull { it.modelId == modelId }?.capabilities
            ?: ModelCapabilityDto(streaming = type != ProviderType.XAI)

    @Serializable private data class ChatRequest(
        val model: String,
        val messages: List<ChatMessage>,
        val stream: Boolean = true,
        @SerialName("stream_options") val streamOptions: StreamOptions? = null,
    )
    @Serializable private data class StreamOptions(@SerialName("include_usage") val includeUsage: Boolean = true)
    @Serializable private data class ChatMessage(val role: String, val content: String)
}

/**
 * Canonical xAI endpoint. `xai` is fixed to `https://api.x.ai`; an absent
 * endpoint defaults to it. Any other endpoint (anything but an https URL on
 * `api.x.ai` with the default port, a path of ``, `/`, `/v1` or `/v1/`, and no
 * userinfo, query or fragment, or a malformed one) yields null.
 */
fun canonicalXaiEndpoint(endpoint: String?): String? = officialEndpoint(endpoint, "api.x.ai")

/** The official `https://[host]` for an absent endpoint or one of the same canonical form; null for any other. */
internal fun officialEndpoint(endpoint: String?, host: String): String? =
    if (endpoint == null) {
        "https://$host"
    } else {
        // Surrounding whitespace is trimmed first, and unparsable text yields null.
        val uri = try {
            URI(endpoint.trim())
        } catch (_: URISyntaxException) {
            null
        }
        val canonical = uri?.takeIf {
            it.scheme.equals("https", ignoreCase = true) &&
                it.host.equals(host, ignoreCase = true) &&
                it.port in setOf(-1, 443) &&
                it.rawPath in setOf("", "/", "/v1", "/v1/") &&
                it.rawUserInfo == null &&
                it.rawQuery == null &&
                it.rawFragment == null
        }
        // Returns the fixed form rather than the input, so case, port and path are dropped.
        canonical?.let { "https://$host" }
    }
