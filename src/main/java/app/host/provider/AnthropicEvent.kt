/*
 * Declares kotlinx serialization shapes for event JSON, where one event class holds optional parts
 * that decode to null when absent.
 */
package app.host.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The error field stays a raw JsonElement, so an error of any shape decodes without a fixed class.
 */
@Serializable
internal data class AnthropicEvent(
    val type: String,
    val message: AnthropicMessage? = null,
    @SerialName("content_block") val contentBlock: AnthropicContent? = null,
    val index: Int? = null,
    val delta: AnthropicDelta? = null,
    val usage: AnthropicUsage? = null,
    val error: JsonElement? = null
)

@Serializable
internal data class AnthropicMessage(
    val model: String? = null,
    val role: String? = null,
    val usage: AnthropicUsage? = null,
)

@Serializable
internal data class AnthropicContent(val type: String, val text: String? = null)

/**
 * JSON key stop_reason maps to stopReason, and every field may be absent.
 */
@Serializable
internal data class AnthropicDelta(
    val type: String? = null,
    val text: String? = null,
    @SerialName("stop_reason") val stopReason: String? = null,
)
