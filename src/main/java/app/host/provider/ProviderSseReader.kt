/*
 * Reads provider HTTP bodies from the raw Ktor channel. It can read a whole size-capped body as
 * UTF-8 text, or split a server-sent event stream into ProviderSseEvent values passed to a
 * callback. Both readers call closeProviderResponse on normal completion and on any thrown error,
 * then rethrow the error. Event data lines build up in a shared StringBuilder until a blank line
 * dispatches them. The consumer returning false stops the reading.
 */
package app.host.provider

import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.availableForRead
import io.ktor.utils.io.discard
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.readUTF8Line
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

/**
 * Used as the line limit for readUTF8Line and as the cap on one event's joined data length.
 */
internal const val MAX_PROVIDER_EVENT_LENGTH = 1_048_576
/**
 * Cap in bytes. A body of exactly this size is accepted, and one byte more fails.
 */
private const val MAX_PROVIDER_METADATA_BYTES = 8_000_000

internal fun HttpResponse.providerResponseChannel(): ByteReadChannel = rawContent

internal suspend fun closeProviderResponse(channel: ByteReadChannel) {
    // Buffered bytes are skipped only while the channel has no close cause.
    if (channel.closedCause == null) {
        channel.readBuffer.skip(channel.availableForRead.toLong())
    }
    channel.cancel(CancellationException("Provider response closed"))
    if (channel.closedCause == null && !channel.isClosedForRead) {
        channel.discard()
    }
}

internal suspend fun readProviderMetadata(
    providerId: String,
    response: HttpResponse,
    operation: String
): String {
    val channel = response.providerResponseChannel()
    return try {
        // A non-success status fails before any read, and the catch below still closes the
        // channel.
        if (!response.status.isSuccess()) {
            throw ProviderException(providerId, "$operation HTTP ${response.status.value}")
        }
        val output = ByteArrayOutputStream(8 * 1024)
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val remaining = MAX_PROVIDER_METADATA_BYTES - output.size()
            // Ask for one byte beyond the limit so an oversized body is detected.
            val read = channel.readAvailable(buffer, 0, minOf(buffer.size, remaining + 1))
            if (read < 0) break
            // Example: with 10 bytes of room left, up to 11 are requested, and getting 11 throws.
            if (read > remaining) throw ProviderException(providerId, "$operation exceeds the supported size")
            output.write(buffer, 0, read)
        }
        output.toString(Charsets.UTF_8)
    } catch (e: Throwable) {
        closeProviderResponse(channel)
        throw e
    }.also { closeProviderResponse(channel) }
}

internal suspend fun readProviderSseEvents(
    providerId: String,
    channel: ByteReadChannel,
    consume: suspend (ProviderSseEvent) -> Boolean
) {
    val data = StringBuilder()
    var eventName: String? = null
    try {
        var stopped = false
        while (!channel.isClosedForRead) {
            val line = channel.readUTF8Line(MAX_PROVIDER_EVENT_LENGTH) ?: break
            when {
                line.isEmpty() -> {
                    // A blank line ends an event. If the consumer returns false, reading stops and
                    // the final flush is skipped.
                    if (!dispatchProviderSseEvent(eventName, data, consume)) {
                        stopped = true
                        break
                    }
                    eventName = null
                }
                // Lines starting with a colon are comments.
                line.startsWith(":") -> Unit
                else -> {
                    // "data: x" and "data:x" both give "x". A line with no colon gives an empty
                    // value, with the whole line as the field name.
                    val value = line.substringAfter(":", "").removePrefix(" ")
                    when (line.substringBefore(":")) {
                        "event" -> eventName = value.ifBlank { null }
                        "data" -> {
                            // Counts the newline that joining will add. Example: existing "ab"
                            // plus value "cde" needs 2+1+3=6.
                            if (data.length + (if (data.isEmpty()) 0 else 1) + value.length > MAX_PROVIDER_EVENT_LENGTH) {
                                throw ProviderException(providerId, "provider response event exceeds the supported size")
                            }
                            if (data.isNotEmpty()) data.append('\n')
                            data.append(value)
                        }
                    }
                }
            }
        }
        // Flushes data left when the stream ends without a trailing blank line.
        if (!stopped) dispatchProviderSseEvent(eventName, data, consume)
    } catch (e: Throwable) {
        closeProviderResponse(channel)
        throw e
    }
    closeProviderResponse(channel)
}

private suspend fun dispatchProviderSseEvent(
    eventName: String?,
    data: StringBuilder,
    consume: suspend (ProviderSseEvent) -> Boolean
): Boolean {
    val event = ProviderSseEvent(eventName, data.toString())
    data.setLength(0)
    // Blank data is dropped without calling the consumer and returns true, so reading continues.
    return if (event.data.isBlank()) true else consume(event)
}
