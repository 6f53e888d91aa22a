package app.host.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
private data class AnthropicEvent(
    val type: String,
    val message: AnthropicMessage? = null,
    @SerialName("content_block") val contentBlock: AnthropicContent? = null,
    val index: Int? = null,
    val delta: AnthropicDelta? = null,
    val usage: AnthropicUsage? = null,
    val error: JsonElement? = null
)
