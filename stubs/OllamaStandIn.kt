// Stand-in for a local Ollama server, which cannot be had here: a small HTTP server on 127.0.0.1 that answers
// /api/tags, /api/chat (NDJSON stream) and /api/show. Replies and token counts are computed from each request.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class OllamaStandIn(private val port: Int = 11434) : AutoCloseable {
    /** Listed models by name, with their `details.families`. */
    val models: MutableMap<String, List<String>> = ConcurrentHashMap(mapOf("qwen2.5-coder:7b" to listOf("qwen2"), "llava:7b" to listOf("llama", "clip")))
    val requests = CopyOnWriteArrayList<String>()
    private val template = File("stubs/qwen2.5-coder.template").readText()
    private var server: HttpServer? = null

    fun start(): OllamaStandIn = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    override fun close() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += path
        val body = exchange.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }
            ?.let { Json.parseToJsonElement(it).jsonObject }
        when (path) {
            "/api/tags" -> exchange.send(200, tags().toString())
            "/api/chat" -> chat(exchange, requireNotNull(body))
            "/api/show" -> {
                val model = requireNotNull(body)["model"]?.jsonPrimitive?.content
                // Only models whose families list is exactly [qwen2] get details here; other
                // listed models get 404, whereas Ollama shows any installed model.
                if (model in models && models[model] == listOf("qwen2")) exchange.send(200, show().toString())
                else exchange.send(404, """{"error":"model '$model' not found"}""")
            }
            else -> exchange.send(404, """{"error":"not found"}""")
        }
    }

    private fun tags() = buildJsonObject {
        put("models", JsonArray(models.map { (name, families) ->
            buildJsonObject {
                put("name", name)
                put("details", buildJsonObject { put("families", JsonArray(families.map(::JsonPrimitive))) })
            }
        }))
    }

    private fun chat(exchange: HttpExchange, request: JsonObject) {
        val model = request["model"]!!.jsonPrimitive.content
        if (model !in models) return exchange.send(404, """{"error":"model '$model' not found"}""")
        val messages = request["messages"]!!.jsonArray.map { it.jsonObject }
        val user = messages.last { it["role"]?.jsonPrimitive?.content == "user" }
        val prompt = user["content"]!!.jsonPrimitive.content
        val images = (user["images"] as? JsonArray)?.size ?: 0
        val text = buildString {
            if (images > 0) append("I received $images image${if (images == 1) "" else "s"}. ")
            append("$model heard: $prompt")
        }
        val reply = when (val format = request["format"]) {
            null, JsonNull -> text
            is JsonObject -> answerSchema(format, prompt).toString()
            else -> buildJsonObject { put("reply", text) }.toString()
        }
        // num_predict caps word pieces here, not tokens as in Ollama.
        val pieces = pieces(reply, (request["options"] as? JsonObject)?.get("num_predict")?.jsonPrimitive?.intOrNull)
        // prompt_eval_count is the word count of all messages and eval_count is the piece count;
        // neither is a token count.
        val promptTokens = messages.sumOf { words(it["content"]!!.jsonPrimitive.content) }
        exchange.responseHeaders.add("Content-Type", "application/x-ndjson")
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.bufferedWriter().use { out ->
            pieces.forEach { piece ->
                out.write(buildJsonObject {
                    put("model", model)
                    put("message", buildJsonObject { put("role", "assistant"); put("content", piece) })
                    put("done", false)
                }.toString() + "\n")
            }
            // The final done frame carries only the two counts, without the done_reason and
            // duration fields that Ollama sends.
            out.write(buildJsonObject {
                put("model", model)
                put("message", buildJsonObject { put("role", "assistant"); put("content", "") })
                put("done", true)
                put("prompt_eval_count", promptTokens)
                put("eval_count", pieces.size)
            }.toString() + "\n")
        }
    }

    /** Fills each property of an object schema from the prompt. */
    private fun answerSchema(schema: JsonObject, prompt: String): JsonObject = buildJsonObject {
        (schema["properties"] as? JsonObject)?.forEach { (name, property) ->
            when ((property as? JsonObject)?.get("type")?.jsonPrimitive?.content) {
                "integer", "number" -> put(name, words(prompt))
                "boolean" -> put(name, prompt.isNotBlank())
                else -> put(name, prompt)
            }
        }
    }

    private fun show(): JsonObject {
        val (tokens, merges) = trainTokenizer(template)
        return buildJsonObject {
            put("template", template)
            put("details", buildJsonObject { put("family", "qwen2") })
            put("model_info", buildJsonObject {
                put("general.architecture", "qwen2")
                // The context length is fixed, and the tokenizer is trained from the template file
                // rather than being a model's real vocabulary.
                put("qwen2.context_length", 32_768)
                put("tokenizer.ggml.model", "gpt2")
                put("tokenizer.ggml.pre", "qwen2")
                put("tokenizer.ggml.add_bos_token", false)
                put("tokenizer.ggml.tokens", JsonArray(tokens.map(::JsonPrimitive)))
                put("tokenizer.ggml.merges", JsonArray(merges.map(::JsonPrimitive)))
            })
        }
    }

    private fun HttpExchange.send(status: Int, json: String) {
        val bytes = json.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    companion object {
        internal fun words(text: String) = text.split(Regex("""\s+""")).count { it.isNotEmpty() }

        /** A reply streamed word by word, each piece with its trailing space; at most [limit] pieces. */
        internal fun pieces(reply: String, limit: Int?) =
            Regex("""\S+\s*""").findAll(reply).map { it.value }.take(limit ?: Int.MAX_VALUE).toList()

        /** GPT-2 byte alphabet: printable bytes stand for themselves, the rest map past 255. */
        private val byteAlphabet: List<Char> = run {
            val printable = ((33..126) + (161..172) + (174..255)).toSet()
            var next = 256
            (0..255).map { if (it in printable) it.toChar() else (next++).toChar() }
        }

        /** Byte-pair encoding trained on [corpus]: the byte alphabet plus merged tokens, and the merges in rank order. */
        fun trainTokenizer(corpus: String, maxMerges: Int = 400): Pair<List<String>, List<String>> {
            val words = Regex("""[^\r\n\p{L}\p{N}]?\p{L}+""").findAll(corpus).groupingBy { it.value }.eachCount()
                .map { (word, count) -> word.toByteArray().map { byteAlphabet[it.toInt() and 0xFF].toString() } to count }
                .toMutableList()
            val vocabulary = byteAlphabet.map { it.toString() }.toMutableList()
            val merges = mutableListOf<String>()
            repeat(maxMerges) {
                val pairs = HashMap<Pair<String, String>, Int>()
                words.forEach { (parts, count) -> parts.zipWithNext().forEach { pairs.merge(it, count, Int::plus) } }
                val best = pairs.entries.filter { it.value > 1 }
                    .maxWithOrNull(compareBy<Map.Entry<Pair<String, String>, Int>> { it.value }.thenByDescending { it.key.toString() })
                    ?: return vocabulary to merges
                val (left, right) = best.key
                merges += "$left $right"
                vocabulary += left + right
                words.replaceAll { (parts, count) ->
                    val merged = mutableListOf<String>()
                    var index = 0
                    while (index < parts.size) {
                        if (index + 1 < parts.size && parts[index] == left && parts[index + 1] == right) {
                            merged += left + right
                            index += 2
                        } else {
                            merged += parts[index++]
                        }
                    }
                    merged to count
                }
            }
            return vocabulary to merges
        }
    }
}
