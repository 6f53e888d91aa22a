package app.host.provider

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject

interface BoundedModelProviderAdapter {
    suspend fun requireBoundedChatInput(modelId: String, prompt: String, maxOutputTokens: Int) {
        // Zero, negative or over-32,000 limits fail here, before the prompt is measured.
        require(maxOutputTokens in 1..32_000) { "Bounded output token limit is required" }
        // Input size is taken as the prompt's UTF-8 byte count, so a multi-byte character counts
        // as several tokens.
        val inputOfficialTokens = prompt.toByteArray(Charsets.UTF_8).size.toLong()
        val reservedMetadataOfficialTokens = 256L
        // For example, a 30,000-byte prompt plus 256 reserved plus 2,000 output totals 32,256 and
        // passes, while 2,600 output reaches 32,856 and throws.
        require(
            inputOfficialTokens + reservedMetadataOfficialTokens + maxOutputTokens <= 32_768L,
        ) { "A smaller frozen source context is required; model input cannot be silently truncated" }
    }

    fun streamBoundedChat(
        modelId: String,
        prompt: String,
        maxOutputTokens: Int,
        jsonOutput: Boolean,
        timeBudgetMs: Long? = null,
        outputSchema: JsonObject? = null,
    ): Flow<ModelStreamEvent>
}
