/*
 * Declares what the registry asks of each provider adapter: identity, location and privacy,
 * health, model discovery, capabilities and streamed chat, plus the value types those calls
 * return. By default streamChatWithUsage wraps each text chunk of streamChat as a Text event.
 * textDeltas turns such a stream back into plain text by dropping every event that is not Text.
 * actionFingerprint is a standalone helper that hashes string parts.
 */
package app.host.provider

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

/** One configured model provider as the registry drives it. */
interface ModelProviderAdapter {
    val providerId: String
    val type: ProviderType
    val executionLocation: ExecutionLocation
    val privacyClassification: PrivacyClassification

    suspend fun checkHealth(): HealthResult

    suspend fun listModels(): List<DiscoveredModel>

    fun streamChat(modelId: String, prompt: String): Flow<String>

    /** Providers that report no usage stream their text alone. */
    fun streamChatWithUsage(modelId: String, prompt: String): Flow<ModelStreamEvent> =
        streamChat(modelId, prompt).map { ModelStreamEvent.Text(it) }

    suspend fun supportsVision(modelId: String): Boolean

    suspend fun capabilities(modelId: String): ModelCapabilityDto

    /**
     * The default throws as soon as it is called, before any Flow exists, not when a flow is
     * collected.
     */
    fun streamChatMultimodal(modelId: String, prompt: String, images: List<ProviderImage>): Flow<String> =
        throw MultimodalProviderNotImplementedException(providerId, modelId)
}

data class HealthResult(val status: HealthStatus, val detail: String, val latencyMs: Long? = null)

data class DiscoveredModel(
    val modelId: String,
    val displayName: String,
    val capabilities: ModelCapabilityDto,
    val contextCapacity: Int? = null,
    val estimatedLatencyMs: Long? = null,
)

class ModelDoesNotSupportImagesException(val providerId: String, val modelId: String) :
    IllegalArgumentException("model $modelId does not accept image input")

class ModelInputContextExceededException :
    IllegalArgumentException("model input does not fit the model context; it cannot be silently truncated")

fun Flow<ModelStreamEvent>.textDeltas(): Flow<String> =
    filterIsInstance<ModelStreamEvent.Text>().map { it.delta }

/** A stable digest of [parts] for idempotency keys and request fingerprints; part boundaries stay unambiguous. */
fun actionFingerprint(vararg parts: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    parts.forEach { part ->
        val bytes = part.toByteArray(Charsets.UTF_8)
        // Each part is prefixed with its UTF-8 byte length, so (ab, c) hashes 2:ab1:c and (a, bc)
        // hashes 1:a2:bc, instead of both hashing abc.
        digest.update("${bytes.size}:".toByteArray(Charsets.UTF_8))
        digest.update(bytes)
    }
    // Always 64 lowercase hex characters: 32 digest bytes, each formatted as two digits.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
