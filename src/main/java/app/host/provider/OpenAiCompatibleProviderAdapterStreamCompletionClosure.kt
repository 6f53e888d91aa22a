/*
 * Receives the response to a streamed chat-completions request. A non-success status throws with
 * its code; otherwise every event from openAiResponseStreamWithUsage is forwarded to the adapter's
 * flow collector.
 */
package app.host.provider

import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Parse an OpenAI-compatible SSE stream (wrapped for usage accounting). */
internal class OpenAiCompatibleProviderAdapterStreamCompletionClosure(
    private val adapter: OpenAiCompatibleProviderAdapter,
    private val collector: FlowCollector<ModelStreamEvent>,
) : suspend (HttpResponse) -> Unit {
    override suspend fun invoke(resp: HttpResponse) {
        val channel = resp.providerResponseChannel()
        if (!resp.status.isSuccess()) {
            // On this path nothing downstream reads the channel, so it is closed here.
            closeProviderResponse(channel)
            throw ProviderException(adapter.providerId, "chat HTTP ${resp.status.value}")
        }
        collector.emitAll(openAiResponseStreamWithUsage(adapter.providerId, channel))
    }
}
