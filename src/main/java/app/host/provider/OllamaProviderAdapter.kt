/*
 * Adapts a locally run Ollama server to the app's model-provider interfaces. Every network path
 * first checks the configured base URL with SsrfGuard, then calls one endpoint: /api/tags for
 * health and model discovery, /api/chat for streamed replies, and /api/show for tokenizer metadata
 * when a bounded prompt might be too large. Model capabilities come from family names in the tag
 * list, and supportsVision and capabilities repeat that discovery request on each call.
 * requireBoundedChatInput checks a prompt against the same 32,768-token context that bounded chat
 * requests as num_ctx.
 */
package app.host.provider

import app.host.model.ssrf.SsrfGuard
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.min

/**
 * Local Ollama provider. health = GET /api/tags; streaming chat uses JSON Lines
 * from POST /api/chat. The base URL is validated by SsrfGuard before every request.
 * Vision/tools are derived from the `families` field of /api/tags (heuristic).
 * When a model is not listed, `supportsVision` returns false (safe default — no vision).
 */
class OllamaProviderAdapter(
    private val config: ProviderConfig,
    private val http: HttpClient,
) : ModelProviderAdapter, BoundedModelProviderAdapter {
    override val providerId: String = config.id
    override val type = ProviderType.OLLAMA
    override val executionLocation = ExecutionLocation.LOCAL
    override val privacyClassification = PrivacyClassification.LOCAL_ONLY
    private val base = (config.endpoint ?: DEFAULT_BASE).trimEnd('/')
    /**
     * Unknown keys are ignored, so extra fields that Ollama adds to tag lists or chat frames do
     * not fail decoding into the private data classes.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * A guard rejection returns UNAVAILABLE with the guard's reason and makes no request. Latency
     * is only measured and reported on success. Exceptions other than IOException and
     * ProviderException propagate to the caller.
     */
    override suspend fun checkHealth(): HealthResult {
        val guard = SsrfGuard.validate(base, true)
        if (guard is SsrfGuard.Result.Rejected) return HealthResult(HealthStatus.UNAVAILABLE, guard.reason)
        val start = System.currentTimeMillis()
        return try {
            readTags()
            HealthResult(HealthStatus.ONLINE, "Ollama reachable", System.currentTimeMillis() - start)
        } catch (e: IOException) {
            // Transport failures (connection refused, unreachable host, timeout) mean Ollama is not
            // reachable. No URL/cause in the message.
            HealthResult(HealthStatus.UNAVAILABLE, "Ollama is not reachable")
        } catch (error: ProviderException) {
            // Invalid metadata responses report the provider's own message.
            HealthResult(HealthStatus.UNAVAILABLE, error.message ?: "Ollama returned an invalid response")
        }
    }

    /**
     * Each model name is used for both of the first two DiscoveredModel arguments. The first
     * capability flag is true for every model and the fourth is always false. The fifth is true
     * when the name contains "embed" in any case, so "nomic-embed-text" sets it.
     */
    override suspend fun listModels(): List<DiscoveredModel> {
        val guard = SsrfGuard.validate(base, true)
        if (guard is SsrfGuard.Result.Rejected) throw ProviderException(providerId, guard.reason)
        val tags = readTags()
        return tags.models.map { m ->
            DiscoveredModel(
                m.name,
                m.name,
                ModelCapabilityDto(
                    true,
                    supportsToolsHeuristic(m),
                    supportsVisionHeuristic(m),
                    false,
                    m.name.contains("embed", ignoreCase = true),
                    codingSuitableHeuristic(m),
                ),
                null,
                null,
            )
        }
    }

    /**
     * Fetches and decodes the tag list without checking SsrfGuard, so callers must validate base
     * first, as checkHealth and listModels do.
     */
    private suspend fun readTags(): TagsResponse =
        http.prepareGet("$base/api/tags").execute { response ->
            val body = readProviderMetadata(providerId, response, "Ollama model discovery")
            // Decoding errors are rethrown as ProviderException, which checkHealth turns into
            // UNAVAILABLE and listModels passes to its caller.
            try {
                json.decodeFromString(TagsResponse.serializer(), body)
            } catch (e: SerializationException) {
                throw ProviderException(providerId, "Ollama returned an invalid model catalogue")
            }
        }

    /**
     * Uses the unbounded path with no images, so the system identity message is sent. textDeltas
     * turns the event flow into plain text.
     */
    override fun streamChat(modelId: String, prompt: String): Flow<String> = streamOllamaChat(modelId, prompt, null).textDeltas()

    /**
     * Same request as streamChat, but the caller receives the full ModelStreamEvent stream instead
     * of text only.
     */
    override fun streamChatWithUsage(modelId: String, prompt: String): Flow<ModelStreamEvent> =
        streamOllamaChat(modelId, prompt, null)

    /**
     * Checks all arguments eagerly, when the flow is created, so a caller gets
     * IllegalArgumentException before any request is sent.
     */
    override fun streamBoundedChat(
        modelId: String,
        prompt: String,
        maxOutputTokens: Int,
        jsonOutput: Boolean,
        timeBudgetMs: Long?,
        outputSchema: JsonObject?,
    ): Flow<ModelStreamEvent> {
        require(maxOutputTokens in 1..32_000) { "Bounded output token limit is required" }
        // A null budget means no per-request timeout is set. Otherwise the budget must be between
        // 1 and Long.MAX_VALUE - 1 milliseconds.
        require(timeBudgetMs == null || timeBudgetMs in 1 until Long.MAX_VALUE) {
            "Bounded model execution requires a finite positive time budget"
        }
        // A schema is accepted only with jsonOutput true, a top-level "type":"object", and at most
        // 32,000 UTF-8 bytes when serialized. For example, {"type":"array"} fails even when
        // jsonOutput is true.
        outputSchema?.let {
            val supported = jsonOutput &&
                it["type"] == JsonPrimitive("object") &&
                it.toString().toByteArray(Charsets.UTF_8).size <= 32_000
            require(supported) {
                "Bounded structured output requires an explicit bounded object schema"
            }
        }
        // Passing maxOutputTokens makes streamOllamaChat drop the system message and request
        // num_predict and num_ctx.
        return streamOllamaChat(modelId, prompt, images = null, maxOutputTokens = maxOutputTokens, jsonOutput = jsonOutput, timeBudgetMs = timeBudgetMs, outputSchema = outputSchema)
    }

    /**
     * Accepts the input either cheaply or through tokenizer metadata. Otherwise it throws:
     * IllegalArgumentException from require, or ProviderException for guard, HTTP or
     * metadata-shape failures.
     */
    override suspend fun requireBoundedChatInput(modelId: String, prompt: String, maxOutputTokens: Int) {
        require(maxOutputTokens in 1..32_000)
        val promptBytes = prompt.toByteArray(Charsets.UTF_8).size
        // The 256 extra bytes leave room for template overhead. For example, a 20,000-byte prompt
        // with 4,000 output tokens gives 24,256, which returns at once. A 30,000-byte prompt gives
        // 34,256, which goes on to /api/show.
        val conservativeBytes = promptBytes + 256L + maxOutputTokens
        // Inputs that fit the 32768-token context even at one token per byte skip the tokenizer lookup.
        if (conservativeBytes <= 32_768L) return
        val guard = SsrfGuard.validate(base, true)
        if (guard is SsrfGuard.Result.Rejected) throw ProviderException(providerId, guard.reason)
        // The body is read by hand rather than decoded, so its size can be capped at
        // MAX_TOKEN_METADATA_BYTES while it streams.
        val rawMetadata = http.preparePost("$base/api/show") {
            contentType(ContentType.Application.Json)
            setBody(TokenMetadataRequest(model = modelId))
        }.execute { response ->
            val channel = response.providerResponseChannel()
            try {
                if (!response.status.isSuccess()) {
                    throw ProviderException(providerId, "Ollama tokenizer metadata HTTP ${response.status.value}")
                }
                val body = ByteArrayOutputStream(8192)
                val buffer = ByteArray(8192)
                while (true) {
                    // Reads one byte past the limit so an oversized response is detected.
                    val size = channel.readAvailable(buffer, 0, min(buffer.size, MAX_TOKEN_METADATA_BYTES - body.size() + 1))
                    // A negative count means the channel has ended, so the loop stops.
                    if (size < 0) break
                    // With 7,999,000 bytes already read, the read limit is 1,001. Getting all
                    // 1,001 bytes fails here, while 1,000 or fewer is accepted. Once the body is
                    // full, any further byte fails.
                    require(size <= MAX_TOKEN_METADATA_BYTES - body.size()) {
                        "Tokenizer metadata exceeded its bounded response"
                    }
                    body.write(buffer, 0, size)
                }
                body.toString(Charsets.UTF_8)
            } finally {
                // The channel is closed on success and on every thrown failure.
                closeProviderResponse(channel)
            }
        }
        // Each of model_info, template and the JSON object itself is required and raises
        // ProviderException when absent or of the wrong shape.
        val metadata = json.parseToJsonElement(rawMetadata) as? JsonObject
            ?: throw ProviderException(providerId, "Ollama tokenizer metadata is not an object")
        val info = metadata["model_info"] as? JsonObject
            ?: throw ProviderException(providerId, "Ollama tokenizer catalogue is missing")
        val template = (metadata["template"] as? JsonPrimitive)?.content
            ?: throw ProviderException(providerId, "Ollama chat template is missing")
        val systemValue = metadata["system"]
        // A missing system key is allowed, but an explicit JSON null fails, because JsonNull is a
        // primitive that is not a string.
        require(systemValue == null || (systemValue is JsonPrimitive && systemValue.isString)) {
            "Ollama system context must be an explicit string when present"
        }
        // A missing system value becomes an empty string.
        val system = (systemValue as? JsonPrimitive)?.content ?: ""
        // The template is reduced to a 64-character lowercase hex SHA-256 digest. "%02x" on a Byte
        // gives two unsigned digits, even for negative bytes.
        val templateDigest = MessageDigest.getInstance("SHA-256")
            .digest(template.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // The final fit decision is left to Qwen2PromptBudget, built from model_info, the template
        // digest and the system text.
        Qwen2PromptBudget.fromMetadata(info, templateDigest, system).requireFits(prompt, maxOutputTokens)
    }

    /**
     * The flow body is supplied by OllamaProviderAdapterStreamChatMultimodalClosure, which
     * receives the images, this adapter, the model id and the prompt.
     */
    override fun streamChatMultimodal(modelId: String, prompt: String, images: List<ProviderImage>): Flow<String> =
        flow(OllamaProviderAdapterStreamChatMultimodalClosure(images, this, modelId, prompt))

    /**
     * The returned flow is cold. The guard check and the HTTP call run only when it is collected,
     * so rejections surface to the collector, not to the caller of this method.
     */
    internal fun streamOllamaChat(modelId: String, prompt: String, images: List<String>?, maxOutputTokens: Int? = null, jsonOutput: Boolean = false, timeBudgetMs: Long? = null, outputSchema: JsonObject? = null): Flow<ModelStreamEvent> = flow {
        val guard = SsrfGuard.validate(base, true)
        if (guard is SsrfGuard.Result.Rejected) throw ProviderException(providerId, guard.reason)
        // JsonPrimitive(modelId) renders as a quoted, escaped JSON string, so a model id of llama3
        // appears as "llama3" with quotes in the instruction.
        val identityInstruction = "$DEFAULT_CHAT_IDENTITY The underlying model is " +
            "${JsonPrimitive(modelId)} through the configured Ollama provider; that model identifier is " +
            "technical provenance, not your assistant name. Do not invent Executive identity or authority. " +
            "Do not infer a hosted cloud service or physical execution location."
        val messages = buildList {
            // Bounded runs (maxOutputTokens set) send only the user prompt.
            if (maxOutputTokens == null) add(
                TextChatMessage(
                    role = "system",
                    content = identityInstruction,
                ),
            )
            add(TextChatMessage(role = "user", content = prompt))
        }
        http.preparePost("$base/api/chat") {
            contentType(ContentType.Application.Json)
            // The time budget becomes Ktor's request timeout for this single call.
            timeBudgetMs?.let { timeout { requestTimeoutMillis = it } }
            // The images list selects the request shape. The multimodal request carries no options
            // or format, so token limits and JSON output apply only to text requests.
            if (images == null) setBody(
                TextChatRequest(
                    model = modelId,
                    messages = messages,
                    stream = true,
                    options = maxOutputTokens?.let {
                        // The context is fixed at 32,768 tokens, the same figure
                        // requireBoundedChatInput checks against.
                        GenerationOptions(maxOutputTokens = it, contextTokens = 32_768)
                    },
                    format = outputSchema ?: if (jsonOutput) JsonPrimitive("json") else null,
                ),
            ) else setBody(
                MultimodalChatRequest(
                    model = modelId,
                    messages = messages.map {
                        // Images are attached only to the user message. Other roles get an empty
                        // list.
                        MultimodalChatMessage(
                            role = it.role,
                            content = it.content,
                            images = if (it.role == "user") images else emptyList(),
                        )
                    },
                    stream = true,
                ),
            )
        }.execute(OllamaProviderAdapterStreamOllamaChatClosure(this@OllamaProviderAdapter, maxOutputTokens, modelId, this@flow))
    }

    // Vision capability comes from the discovered model list; unlisted models report false.
    override suspend fun supportsVision(modelId: String): Boolean =
        listModels().firstOrNull { it.modelId == modelId }?.capabilities?.vision == true

    /**
     * Runs full discovery on each call, so a guard rejection or tag-list failure throws. An
     * unlisted model gets the default ModelCapabilityDto.
     */
    override suspend fun capabilities(modelId: String): ModelCapabilityDto =
        listModels().firstOrNull { it.modelId == modelId }?.capabilities
            ?: ModelCapabilityDto()

    // A model is considered vision-capable when its families include a known vision tower:
    // clip (the vision encoder in vision-language models) or llava (vision fine-tunes of llama).
    private fun supportsVisionHeuristic(m: ModelSummary): Boolean =
        m.details?.families?.any {
            // Matching is whole-name and case-insensitive. For example, families ["llama","clip"]
            // mark the model as both vision and tool capable.
            it.equals("clip", ignoreCase = true) ||
                it.equals("llava", ignoreCase = true)
        } ?: false

    // Tool-calling families: llama, qwen. Heuristic.
    private fun supportsToolsHeuristic(m: ModelSummary): Boolean =
        m.details?.families?.any {
            // "qwen" counts for both tools and coding suitability. A family such as "qwen2"
            // matches neither, because whole-name equality is used.
            it.equals("llama", ignoreCase = true) || it.equals("qwen", ignoreCase = true)
        } ?: false

    /**
     * Same matching rule as the other heuristics. A model with no details or no families is
     * reported as not coding-suitable.
     */
    private fun codingSuitableHeuristic(m: ModelSummary): Boolean =
        m.details?.families?.any {
            it.equals("qwen", ignoreCase = true) ||
                it.equals("deepseek", ignoreCase = true) ||
                it.equals("starcoder", ignoreCase = true) ||
                it.equals("codeqwen", ignoreCase = true)
        } ?: false

    private companion object {
        const val DEFAULT_BASE = "http://localhost:11434"
        /**
         * Upper limit, in bytes, for the /api/show body read in requireBoundedChatInput.
         */
        const val MAX_TOKEN_METADATA_BYTES = 8_000_000
        const val DEFAULT_CHAT_IDENTITY = "Your name is Colter. You are the AI assistant in the Colter application. " +
            "Use Colter when introducing yourself, unless a different assistant name is explicitly configured " +
            "in the chat persona. Follow the configured persona and role."
    }

    /**
     * Only name and details.families from each tag entry are read by this class.
     */
    @Serializable
    private data class TagsResponse(val models: List<ModelSummary>)
    @Serializable
    private data class ModelSummary(val name: String, val details: ModelDetails? = null)
    @Serializable
    private data class ModelDetails(
        val parameterSize: String? = null,
        val families: List<String>? = null,
    )

    @Serializable
    private data class TextChatMessage(val role: String, val content: String)
    @Serializable
    private data class TextChatRequest(
        val model: String,
        val messages: List<TextChatMessage>,
        val stream: Boolean,
        val options: GenerationOptions? = null,
        val format: JsonElement? = null,
    )
    /**
     * These map to Ollama's num_predict and num_ctx option keys and are sent only for bounded
     * runs.
     */
    @Serializable
    private data class GenerationOptions(
        @SerialName("num_predict") val maxOutputTokens: Int,
        @SerialName("num_ctx") val contextTokens: Int,
    )

    @Serializable
    private data class MultimodalChatRequest(val model: String, val messages: List<MultimodalChatMessage>, val stream: Boolean)
    @Serializable
    private data class MultimodalChatMessage(val role: String, val content: String, val images: List<String>)
    /**
     * Model name sent to /api/show. verbose is declared with a default of true.
     */
    @Serializable
    private data class TokenMetadataRequest(val model: String, val verbose: Boolean = true)

    /** One streamed /api/chat frame. */
    @Serializable
    internal data class ChatChunk(
      val model: String? = null,
      val message: ChatResponseMessage? = null,
      val done: Boolean? = null,
      val error: String? = null,
      @SerialName("prompt_eval_count") val promptTokens: Long? = null,
      @SerialName("eval_count") val responseTokens: Long? = null,
    )
    /**
     * Content is nullable, so frames without text, such as a final done frame, still decode.
     */
    @Serializable
    internal data class ChatResponseMessage(val content: String? = null)
}
