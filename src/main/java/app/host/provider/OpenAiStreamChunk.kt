/*
 * Every field defaults to null, so a frame that carries only choices, only usage or only error
 * still decodes; delta and its content may be missing too.
 */
package app.host.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One `data:` frame of an OpenAI-compatible chat completion stream. */
@Serializable
internal data class OpenAiStreamChunk(
    val error: JsonElement? = null,
    val choices: List<Choice>? = null,
    val usage: Usage? = null,
) {
    @Serializable
    data class Choice(val index: Int, val delta: Delta? = null)

    @Serializable
    data class Delta(val content: String? = null)

    @Serializable
    data class Usage(
        @SerialName("prompt_tokens") val promptTokens: Long? = null,
        @SerialName("completion_tokens") val completionTokens: Long? = null,
        @SerialName("prompt_tokens_details") val promptDetails: PromptDetails? = null,
    )

    @Serializable
    data class PromptDetails(@SerialName("cached_tokens") val cachedTokens: Long? = null)
}
