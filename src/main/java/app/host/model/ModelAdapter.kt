/*
 * Defines the contract a model backend meets: one-shot or streamed text generation, image
 * analysis, and identity fields from which a default execution identity is built.
 */
package app.host.model

import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.domain.ModelProvider

interface ModelAdapter {
    val provider: ModelProvider
    val isLocal: Boolean
    val supportsVision: Boolean
    val modelId: String
    val modelName: String
    /**
     * The default identity joins modelId, the provider's enum name and locality.
     */
    val executionIdentity: ExecutiveModelIdentity
        get() = ExecutiveModelIdentity(modelId, provider.name, local = isLocal)

    fun generate(prompt: String): String
    fun stream(prompt: String, onChunk: (String) -> Unit)
    fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String
}
