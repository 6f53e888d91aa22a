package app.host.provider

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Stream a chat turn, attaching [images] when present. An empty list takes the
 * text-only path. A model without vision support is rejected; otherwise each image
 * is passed as its base64 string. Surfaces only text.
 */
internal class OllamaProviderAdapterStreamChatMultimodalClosure(
    private val images: List<ProviderImage>,
    private val adapter: OllamaProviderAdapter,
    private val modelId: String,
    private val prompt: String,
) : suspend (FlowCollector<String>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<String>) {
        // An empty list takes the plain text path, so vision support is never checked for
        // text-only turns.
        if (images.isEmpty()) {
            collector.emitAll(adapter.streamChat(modelId, prompt))
            return
        }
        if (!adapter.supportsVision(modelId)) throw ModelDoesNotSupportImagesException(adapter.providerId, modelId)
        // Images go as their base64 strings. Only text deltas reach the collector.
        collector.emitAll(adapter.streamOllamaChat(modelId, prompt, images.map { it.base64 }).textDeltas())
    }
}
