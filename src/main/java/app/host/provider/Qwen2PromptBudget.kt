/*
 * Estimates an upper bound on a prompt's token count and rejects requests whose prompt, chat
 * overhead and requested output together exceed a 32,768-token context. fromMetadata checks the
 * model metadata and template hash, then builds the vocabulary set and merge ranks. requireFits
 * calls tokenUpperBound, which splits the prompt with the regex and counts each word with
 * byte-pair merges in count. Pieces left outside the vocabulary count as their character length,
 * and every alphabet character is a token, so the estimate cannot fall below a real split.
 */
package app.host.provider

import java.util.regex.Pattern
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal class Qwen2PromptBudget private constructor(
    private val vocabulary: Set<String>,
    private val ranks: Map<String, Int>,
    private val chatOverhead: Int,
) {
    fun requireFits(prompt: String, maxOutputTokens: Int) {
        require(maxOutputTokens in 1..32_000)
        // The sum is a Long, so the addition cannot overflow. For example, 30,000 prompt tokens
        // plus 200 overhead plus 2,600 output gives 32,800, which throws.
        val total = tokenUpperBound(prompt).toLong() + chatOverhead + maxOutputTokens
        if (total > 32_768) throw ModelInputContextExceededException()
    }

    internal fun tokenUpperBound(prompt: String): Int {
        val matcher = words.matcher(prompt)
        var position = 0
        var total = 0
        val cache = HashMap<String, Int>()
        while (matcher.find()) {
            // A gap between matches would leave characters uncounted, so the call fails instead of
            // underestimating.
            require(matcher.start() == position) { "Tokenizer must cover the complete input" }
            val word = matcher.group()
            // addExact throws on Int overflow. The cache only spares repeated words within a
            // single call.
            total = Math.addExact(total, cache.getOrPut(word) { count(word) })
            position = matcher.end()
        }
        require(position == prompt.length) { "Tokenizer must not omit trailing input" }
        return total
    }

    private fun count(word: String): Int {
        val bytes = word.toByteArray(Charsets.UTF_8)
        // Longer words skip merging and count one token per byte, which caps the quadratic merge
        // loop.
        if (bytes.size > 512) return bytes.size
        // Each UTF-8 byte becomes its alphabet character. For example, byte 65 stays 'A' and byte
        // 32 becomes char 288.
        var parts = bytes.map { byteAlphabet[it.toInt() and 0xFF].toString() }.toMutableList()
        while (parts.size > 1) {
            var bestIndex = -1
            var bestRank = Int.MAX_VALUE
            for (index in 0 until parts.lastIndex) {
                // Merge entries are keyed as the two pieces joined by one space. A lower index
                // means an earlier merge and wins.
                val rank = ranks[parts[index] + " " + parts[index + 1]]
                if (rank != null && rank < bestRank) {
                    bestRank = rank
                    bestIndex = index
                }
            }
            if (bestIndex < 0) break
            // The leftmost lowest-rank pair merges first. removeAt returns the right piece, which
            // is appended to the left.
            parts[bestIndex] += parts.removeAt(bestIndex + 1)
        }
        return parts.sumOf { if (it in vocabulary) 1 else it.length }
    }

    companion object {
        const val TEMPLATE_HASH = "1e65450c30670713aa47fe23e8b9662bdf4065e81cc8e3cbfaa98924fcc0d320"
        // Pre-tokenizer split; consecutive matches must cover the whole input.
        private val words = Pattern.compile(
            "(?i:'s|'t|'re|'ve|'m|'ll|'d)|[^\\r\\n\\p{L}\\p{N}]?\\p{L}+|\\p{N}|" +
                "\\s*[^\\s\\p{L}\\p{N}]+[\\r\\n]*|\\s*[\\r\\n]+|\\s+(?!\\S)|\\s+",
            Pattern.UNICODE_CHARACTER_CLASS,
        )

        fun fromMetadata(info: JsonObject, templateHash: String, system: String): Qwen2PromptBudget {
            require(
                templateHash == TEMPLATE_HASH &&
                    info["general.architecture"].string() == "qwen2" &&
                    info["tokenizer.ggml.model"].string() == "gpt2" &&
                    info["tokenizer.ggml.pre"].string() == "qwen2" &&
                    info["qwen2.context_length"].int() == 32_768 &&
                    info["tokenizer.ggml.add_bos_token"].string() == "false",
            ) { "Large delivery input requires the verified Qwen2 tokenizer and exact supported chat template" }
            val systemBytes = system.toByteArray(Charsets.UTF_8).size
            require(systemBytes <= 128) { "Model system context exceeds the existing reserved chat overhead" }
            val tokens = info.strings("tokenizer.ggml.tokens")
            val merges = info.strings("tokenizer.ggml.merges")
            val vocabulary = tokens.toHashSet()
            require(byteAlphabet.all { it.toString() in vocabulary } && merges.toHashSet().size == merges.size) { "Tokenizer metadata must retain its complete byte vocabulary and unique merge ordering" }
            // Each merge's rank is its list index. The overhead is the system prompt's UTF-8 byte
            // count plus 128.
            return Qwen2PromptBudget(vocabulary, merges.withIndex().associate { it.value to it.index }, systemBytes + 128)
        }

        private fun JsonElement?.string() = (this as? JsonPrimitive)?.content

        private fun JsonElement?.int() = (this as? JsonPrimitive)?.intOrNull

        private fun JsonObject.strings(name: String): List<String> {
            val values = this[name] as? JsonArray ?: throw IllegalArgumentException("Required tokenizer metadata is missing")
            require(values.size <= 200_000) { "Tokenizer metadata exceeds its bounded catalogue" }
            return values.map {
                val text = it as? JsonPrimitive ?: throw IllegalArgumentException("Tokenizer metadata must contain strings")
                // Every entry must be a JSON string of 1 to 512 characters.
                require(text.isString && text.content.length in 1..512) { "Invalid tokenizer vocabulary entry" }
                text.content
            }
        }

        internal val byteAlphabet: List<Char> = run {
            // The 188 printable byte values map to themselves, and the other 68 take chars 256 to
            // 323 in order.
            val stable = (33..126) + (161..172) + (174..255)
            val stableSet = stable.toHashSet()
            var next = 256
            (0..255).map { value -> if (value in stableSet) value.toChar() else (next++).toChar() }
        }
    }
}
