/*
 * Turns an OpenAI-style server-sent event stream into a flow of text and usage events.
 * readProviderSseEvents hands each event's data to handleOpenAiStreamData, which decodes and
 * checks one chunk, emits its events and reports whether the "[DONE]" marker arrived. If reading
 * stops without that marker, the flow throws. openAiResponseStream passes the same events through
 * textDeltas to give a flow of strings.
 */
package app.host.provider

import app.shared.contracts.http.ModelUsageDto
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull

/**
 * Lets chunks carry fields that OpenAiStreamChunk does not declare without failing decoding.
 */
private val streamJson = Json { ignoreUnknownKeys = true }

fun openAiResponseStream(providerId: String, channel: ByteReadChannel): Flow<String> =
    openAiResponseStreamWithUsage(providerId, channel).textDeltas()

fun openAiResponseStreamWithUsage(providerId: String, channel: ByteReadChannel): Flow<ModelStreamEvent> = flow {
    // Set inside the callback so the check after reading can tell a finished stream from a cut-off
    // one.
    var terminalEventReceived = false
    readProviderSseEvents(providerId, channel) { event ->
        terminalEventReceived = handleOpenAiStreamData(providerId, event.data)
        // Returns false once "[DONE]" has been seen.
        !terminalEventReceived
    }
    if (!terminalEventReceived) {
        throw ProviderException(providerId, "provider response ended before completion")
    }
}

// Returns true once the stream's "[DONE]" marker has been received.
private suspend fun FlowCollector<ModelStreamEvent>.handleOpenAiStreamData(
    providerId: String,
    data: String,
): Boolean {
    // Blank data is skipped and does not end the stream.
    if (data.isBlank()) return false
    if (data.trim() == "[DONE]") return true
    val chunk = try {
        streamJson.decodeFromString(OpenAiStreamChunk.serializer(), data)
    } catch (exception: SerializationException) {
        // The decoder's own message is dropped; only the provider id and a fixed message are
        // reported.
        throw ProviderException(providerId, "provider returned an invalid response stream")
    }
    // An explicit JSON null error counts as no error.
    if (chunk.error != null && chunk.error !is JsonNull) {
        throw ProviderException(providerId, "provider reported a stream error")
    }
    // Only null is rejected, so an empty choices list still passes.
    if (chunk.choices == null && chunk.usage == null) {
        throw ProviderException(providerId, "provider response has no choices or usage")
    }
    // Only the choice with index 0 adds text, and empty content emits nothing.
    chunk.choices.orEmpty().firstOrNull { it.index == 0 }?.delta?.content?.takeIf(String::isNotEmpty)?.let { text -> emit(ModelStreamEvent.Text(text)) }
    chunk.usage?.let { usage ->
        val cached = usage.promptDetails?.cachedTokens
        val counts = listOfNotNull(usage.promptTokens, usage.completionTokens, cached)
        // Any negative count fails, as do cached tokens above prompt tokens: prompt 100 with
        // cached 120 throws, cached 40 passes.
        if (counts.any { it < 0 } || cached != null && usage.promptTokens != null && cached > usage.promptTokens) {
            throw ProviderException(providerId, "provider returned invalid usage counts")
        }
        // A usage object whose three counts are all null emits no event.
        if (usage.promptTokens != null || usage.completionTokens != null || cached != null) {
            emit(ModelStreamEvent.Usage(ModelUsageDto(usage.promptTokens, usage.completionTokens, cached)))
        }
    }
    return false
}
