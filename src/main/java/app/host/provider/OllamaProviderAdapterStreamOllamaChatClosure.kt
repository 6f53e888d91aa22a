/*
 * Reads a streamed Ollama chat response one line at a time, decodes each non-blank line as a
 * chunk, and forwards message text as Text events and the final token counts as one Usage event.
 * The closure is given the HTTP response by an execute call and writes to the collector it was
 * built with. A non-success status, an undecodable line, a reported error, a missing done flag, or
 * a stream that ends without a done chunk all become a ProviderException. Once the channel is
 * obtained, the finally block closes it whether reading succeeds or throws.
 */
package app.host.provider

import app.shared.contracts.http.ModelUsageDto
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.SerializationException

/** Reads an Ollama NDJSON chat stream, emitting text deltas and the final usage counts. */
internal class OllamaProviderAdapterStreamOllamaChatClosure(
    private val adapter: OllamaProviderAdapter,
    private val maxOutputTokens: Int?,
    private val modelId: String,
    private val collector: FlowCollector<ModelStreamEvent>,
) : suspend (HttpResponse) -> Unit {
    override suspend fun invoke(resp: HttpResponse) {
        val providerId = adapter.providerId
        val channel = resp.providerResponseChannel()
        try {
            if (!resp.status.isSuccess()) {
                throw ProviderException(providerId, "Ollama chat HTTP ${resp.status.value}")
            }

            // Set only by a done chunk; if the channel closes or readUTF8Line returns null before
            // then, the check after the loop throws.
            var completed = false
            while (!channel.isClosedForRead) {
                // Lines are capped at 1 MiB.
                val line = channel.readUTF8Line(MAX_PROVIDER_EVENT_LENGTH) ?: break
                if (line.isBlank()) continue
                val chunk =
                    try {
                        adapter.json.decodeFromString(OllamaProviderAdapter.ChatChunk.serializer(), line)
                    } catch (_: SerializationException) {
                        throw ProviderException(
                            providerId,
                            "Ollama returned an invalid response stream",
                        )
                    }
                if (chunk.error != null) {
                    throw ProviderException(providerId, "Ollama reported a stream error")
                }

                // A missing done field counts as malformed rather than as not finished.
                val isComplete = chunk.done
                    ?: throw ProviderException(providerId, "Ollama response is missing its completion state")
                val usagePartsPresent = listOfNotNull(chunk.promptTokens, chunk.responseTokens)
                // When an output bound is set, every chunk must name exactly the requested
                // modelId; a chunk naming any other tag fails the whole stream.
                if (maxOutputTokens != null && chunk.model != modelId) {
                    throw ProviderException(
                        providerId,
                        "Bounded provider response does not match the frozen model",
                    )
                }

                // A non-final chunk must carry a message; the final chunk may omit it.
                if (chunk.message == null && !isComplete) {
                    throw ProviderException(providerId, "Ollama returned an invalid response chunk")
                }
                val content = chunk.message?.content
                if (!content.isNullOrEmpty()) collector.emit(ModelStreamEvent.Text(content))
                if (isComplete) {
                    // Counts are validated only on the final chunk, and counts on earlier chunks
                    // are never read.
                    if (usagePartsPresent.any { it < 0 }) {
                        throw ProviderException(providerId, "Ollama returned invalid usage counts")
                    }
                    // One Usage event when at least one count is present; the other may be null
                    // inside the DTO.
                    if (chunk.promptTokens != null || chunk.responseTokens != null) {
                        collector.emit(
                            ModelStreamEvent.Usage(
                                ModelUsageDto(
                                    chunk.promptTokens,
                                    chunk.responseTokens,
                                ),
                            ),
                        )
                    }
                    completed = true
                    // Stops after the done chunk, so any later lines are left unread.
                    break
                }
            }
            if (!completed) {
                throw ProviderException(providerId, "Ollama response ended before completion")
            }
        } finally {
            closeProviderResponse(channel)
        }
    }
}
