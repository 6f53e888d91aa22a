/*
 * Holds the token counts a provider reports for one call; each count stays null when the JSON
 * omits that field.
 */
package app.host.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable internal data class AnthropicUsage(
    @SerialName("input_tokens") val inputTokens: Long? = null,
    @SerialName("output_tokens") val outputTokens: Long? = null,
    @SerialName("cache_read_input_tokens") val cacheReads: Long? = null,
    @SerialName("cache_creation_input_tokens") val cacheWrites: Long? = null,
)
