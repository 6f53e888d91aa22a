/*
 * Validates one streaming chat request against the adapter's configuration, sends it, and forwards
 * the parsed response events to the caller's collector. The checks run in order: model id,
 * endpoint, SSRF validation, then the stored key, so every failure before sending throws
 * ProviderException without a network call. The adapter supplies the shared config, HTTP client
 * and provider id.
 */
package app.host.provider

import app.host.model.ssrf.SsrfGuard

import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Streams a chat completion from the configured Azure deployment, sending the key in the `api-key` header. */
internal class AzureAiFoundryProviderAdapterStreamCompletionClosure(
    private val modelId: String,
    private val adapter: AzureAiFoundryProviderAdapter,
    private val prompt: String,
    private val includeUsage: Boolean,
) : suspend (FlowCollector<ModelStreamEvent>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ModelStreamEvent>) {
        // Only the configured deployment can serve requests, so any other model id fails here.
        if (modelId != adapter.config.deploymentName) {
            throw ProviderException(adapter.providerId, "selected model does not match the configured Azure deployment")
        }
        val url = adapter.endpoint()
            ?: throw ProviderException(adapter.providerId, "endpoint and deploymentName are required")
        // The URL is validated before the key is read, so a rejected URL never gets the key
        // attached.
        val guard = SsrfGuard.validate(url, false)
        if (guard is SsrfGuard.Result.Rejected) {
            throw ProviderException(adapter.providerId, guard.reason)
        }
        val key = adapter.apiKey() ?: throw ProviderException(adapter.providerId, "no API key stored for provider")
        val statement = adapter.http.preparePost {
            url(url)
            contentType(ContentType.Application.Json)
            header("api-key", key)
            setBody(
                AzureAiFoundryProviderAdapter.ChatRequest(
                    messages = listOf(AzureAiFoundryProviderAdapter.ChatMessage(role = "user", content = prompt)),
                    stream = true,
                    streamOptions = if (includeUsage) AzureAiFoundryProviderAdapter.StreamOptions() else null,
                ),
            )
        }
        // The response stays open only inside this block, so the whole stream must be emitted
        // here.
        statement.execute { resp ->
            val channel = resp.providerResponseChannel()
            if (!resp.status.isSuccess()) {
                // The channel is closed before throwing, so a failed response is not left open.
                closeProviderResponse(channel)
                throw ProviderException(adapter.providerId, "Azure chat HTTP ${resp.status.value}")
            }
            // emitAll suspends until the parsed stream ends, which keeps the response open for its
            // full length.
            collector.emitAll(openAiResponseStreamWithUsage(adapter.providerId, channel))
        }
    }
}
