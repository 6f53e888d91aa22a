/*
 * Adapts one ModelRegistry entry to ModelAdapter. Text calls stream chunks from the registry's
 * commercially authorized chat flow, and generate joins those chunks into one string. Image
 * analysis always throws. The execution identity also carries the registry's own modelId, looked
 * up again on each read.
 */
package app.host.model

import app.host.provider.ModelRegistry
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ProviderType
import app.shared.domain.ModelProvider
import kotlinx.coroutines.runBlocking

internal class RegistryBackedModelAdapter(
    private val registry: ModelRegistry,
    private val registryModelId: String,
    override val provider: ModelProvider,
    private val local: Boolean,
    private val vision: Boolean,
    private val displayName: String
) : ModelAdapter {
    override val isLocal: Boolean
        get() = local
    override val supportsVision: Boolean
        get() = vision
    override val modelId: String
        get() = registryModelId
    override val modelName: String
        get() = displayName
    /**
     * Looked up on every read, so modelId here is null if the registry no longer knows
     * registryModelId.
     */
    override val executionIdentity: ExecutiveModelIdentity
        get() = ExecutiveModelIdentity(
            registryModelId = registryModelId,
            provider = provider.name,
            modelId = registry.model(registryModelId)?.modelId,
            local = local
        )

    override fun generate(prompt: String): String = buildString {
        stream(prompt) { append(it) }
    }

    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        // runBlocking holds the calling thread until the flow completes, so every onChunk call
        // happens before stream returns and generate sees the full text.
        runBlocking {
            registry.streamCommerciallyAuthorizedChat(registryModelId, prompt).collect(onChunk)
        }
    }

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String {
        throw UnsupportedOperationException(
            "Registry-backed executive image execution is not implemented for $registryModelId"
        )
    }
}

/**
 * Ollama, development and on-device types all map to OLLAMA, so that distinction is lost in the
 * domain provider.
 */
internal fun ProviderType.toDomainProvider(): ModelProvider =
    when (this) {
        ProviderType.AZURE_AI_FOUNDRY -> ModelProvider.AZURE_AI_FOUNDRY
        ProviderType.OPENAI_COMPATIBLE -> ModelProvider.OPENAI_COMPATIBLE
        ProviderType.ANTHROPIC -> ModelProvider.ANTHROPIC
        ProviderType.XAI -> ModelProvider.XAI
        ProviderType.OLLAMA,
        ProviderType.DEVELOPMENT,
        ProviderType.ON_DEVICE -> ModelProvider.OLLAMA
    }
