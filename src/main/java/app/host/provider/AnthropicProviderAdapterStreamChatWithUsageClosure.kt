/*
 * Sends one streaming Anthropic Messages request for a model the adapter has admitted, and passes
 * the parsed events, usage counts included, to the collector. admittedModel, apiKey and
 * validateEndpoint run first, so if any of them throws, no request is built. A non-success status
 * closes the response channel and throws ProviderException carrying the status code. Otherwise the
 * whole channel goes through anthropicResponseStreamWithUsage.
 */
package app.host.provider

import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Streams one message from an admitted Anthropic model, with its usage counts. */
internal class AnthropicProviderAdapterStreamChatWithUsageClosure(
    private val prompt: String,
    private val adapter: AnthropicProviderAdapter,
    private val modelId: String,
) : suspend (FlowCollector<ModelStreamEvent>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ModelStreamEvent>) {
        val model = adapter.admittedModel(modelId)
        val key = adapter.apiKey()
        adapter.validateEndpoint()
        adapter.http.preparePost("https://api.anthropic.com/v1/messages") {
            contentType(ContentType.Application.Json)
            header("x-api-key", key)
            header("anthropic-version", "2023-06-01")
            setBody(
                AnthropicProviderAdapter.MessageRequest(
                    model = modelId,
                    maxTokens = model.maxTokens ?: DEFAULT_MAX_TOKENS,
                    messages = listOf(AnthropicProviderAdapter.Message(prompt)),
                ),
            )
        }.execute { response ->
            val channel = response.providerResponseChannel()
            if (!response.status.isSuccess()) {
                closeProviderResponse(channel)
                throw ProviderException(adapter.providerId, "Anthropic chat HTTP ${response.status.value}")
            }
            collector.emitAll(anthropicResponseStreamWithUsage(adapter.providerId, modelId, channel))
        }
    }

    private companion object {
        const val DEFAULT_MAX_TOKENS = 4_096
    }
}
