/*
 * Turns an Anthropic server-sent event stream into a flow of text and usage events, checking the
 * order of events as it reads them. Local variables track whether the message has started, which
 * content block is open, the stop reason and the latest usage counts. Each event is decoded,
 * checked against that state, and may update it or emit text. Any malformed, out-of-order or
 * unsupported event throws ProviderException, and reading stops once message_stop has been
 * accepted.
 */
package app.host.provider

import app.shared.contracts.http.ModelUsageDto
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Fields that AnthropicEvent does not declare are skipped, so extra keys in an event do not fail
 * decoding.
 */
private val anthropicStreamJson = Json { ignoreUnknownKeys = true }

fun anthropicResponseStreamWithUsage(
    providerId: String,
    modelId: String,
    channel: ByteReadChannel,
): Flow<ModelStreamEvent> = flow {
    var started = false
    var completed = false
    var stopReason: String? = null
    // Holds the index the next content_block_start must carry, so blocks must arrive as 0, 1, 2
    // and so on, each closed before the next opens.
    var nextBlock = 0
    var activeBlock: Int? = null
    var activeBlockType: String? = null
    var inputTokens: Long? = null
    var outputTokens: Long? = null
    var cacheReads: Long? = null
    var cacheWrites: Long? = null

    // Returning Nothing lets this be used after an elvis operator, so the checks below also narrow
    // nullable values.
    fun invalid(providerId: String, message: String): Nothing = throw ProviderException(providerId, message)

    // Returns null unless fresh, cache-read and cache-write counts have all been reported. For
    // example, 10 fresh, 200 read and 5 written gives 215, and any sum past Long.MAX_VALUE throws
    // instead of wrapping.
    fun currentInputTokens(): Long? {
        val fresh = inputTokens ?: return null
        val read = cacheReads ?: return null
        val written = cacheWrites ?: return null
        return listOf(fresh, read, written).fold(0L) { total, value ->
            if (value > Long.MAX_VALUE - total)
                invalid(providerId, "Anthropic usage counts exceed the supported range")
            total + value
        }
    }
    fun applyUsage(usage: AnthropicUsage?) {
        if (usage == null) return
        if (listOfNotNull(usage.inputTokens, usage.outputTokens, usage.cacheReads, usage.cacheWrites).any { it < 0 })
            invalid(providerId, "Anthropic returned invalid usage counts")
        // Counts are cumulative, so each non-null field replaces the stored one, and an output
        // count lower than the last one seen (say 40 then 30) is rejected.
        if (usage.outputTokens != null && outputTokens != null && usage.outputTokens < outputTokens!!)
            invalid(providerId, "Anthropic returned decreasing cumulative output usage")
        usage.inputTokens?.let { inputTokens = it }
        usage.outputTokens?.let { outputTokens = it }
        usage.cacheReads?.let { cacheReads = it }
        usage.cacheWrites?.let { cacheWrites = it }
    }

    readProviderSseEvents(providerId, channel) { event ->
        val payload = try { anthropicStreamJson.decodeFromString(AnthropicEvent.serializer(), event.data) }
        catch (_: SerializationException) { invalid(providerId, "Anthropic returned an invalid response stream") }
        // An SSE event name, when present, must equal the JSON type.
        if (event.name != null && event.name != payload.type)
            invalid(providerId, "Anthropic stream event name and type differ")
        when (payload.type) {
            "message_start" -> {
                val message = payload.message ?: invalid(providerId, "Anthropic response has no starting message")
                if (started || message.model != modelId || message.role != "assistant")
                    invalid(providerId, "Anthropic response does not match the selected message and model")
                started = true
                applyUsage(message.usage)
            }
            "content_block_start" -> {
                val block = payload.contentBlock ?: invalid(providerId, "Anthropic response has no content block")
                // A block may open only after message_start, before any stop reason, while no
                // block is open, at the expected index, and only while fewer than 64 blocks have
                // been seen.
                if (!started || stopReason != null || activeBlock != null || payload.index != nextBlock || nextBlock >= 64)
                    invalid(providerId, "Anthropic returned an invalid content sequence")
                if (block.type in setOf("tool_use", "server_tool_use", "mcp_tool_use", "fallback"))
                    invalid(providerId, "Anthropic returned unsupported tool or fallback content")
                activeBlock = nextBlock
                activeBlockType = block.type
                // Text already present in the block start is emitted before any deltas.
                if (block.type == "text" && !block.text.isNullOrEmpty()) emit(ModelStreamEvent.Text(block.text))
            }
            "content_block_delta" -> {
                val delta = payload.delta ?: invalid(providerId, "Anthropic response has no content delta")
                if (!started || stopReason != null || activeBlock == null || payload.index != activeBlock)
                    invalid(providerId, "Anthropic returned an invalid content sequence")
                // Delta types other than text_delta emit nothing, but they still had to target the
                // open block.
                if (delta.type == "text_delta") {
                    val text = delta.text
                    if (activeBlockType != "text" || text == null) invalid(providerId, "Anthropic returned an invalid text delta")
                    if (text.isNotEmpty()) emit(ModelStreamEvent.Text(text))
                }
            }
            "content_block_stop" -> {
                if (activeBlock == null || payload.index != activeBlock)
                    invalid(providerId, "Anthropic returned an invalid content sequence")
                activeBlock = null
                activeBlockType = null
                nextBlock += 1
            }
            "message_delta" -> {
                // A message delta is accepted only between content blocks.
                if (!started || activeBlock != null) invalid(providerId, "Anthropic returned an invalid message sequence")
                applyUsage(payload.usage)
                payload.delta?.stopReason?.let {
                    if (it !in setOf("end_turn", "max_tokens", "stop_sequence", "refusal", "model_context_window_exceeded"))
                        invalid(providerId, "Anthropic returned an unsupported completion reason")
                    stopReason = it
                }
            }
            "message_stop" -> {
                if (!started || activeBlock != null || stopReason == null)
                    invalid(providerId, "Anthropic response stopped before completion")
                completed = true
                val input = currentInputTokens()
                // Cache writes are reported only inside the input total. Usage is emitted if at
                // least one value is known.
                if (input != null || outputTokens != null || cacheReads != null)
                    emit(ModelStreamEvent.Usage(ModelUsageDto(input, outputTokens, cacheReads)))
            }
            "error" -> invalid(providerId, "Anthropic reported a stream error")
            "ping" -> Unit
            else -> Unit
        }
        // Keep reading until the message has stopped.
        !completed
    }
    // Reached when the channel ends without a message_stop, so a cut-off stream fails rather than
    // completing quietly.
    if (!completed) invalid(providerId, "Anthropic response ended before completion")
}
