// Stand-in for the OpenAI-compatible, xAI, Azure AI Foundry and Anthropic APIs, which cannot be reached here:
// their protocols served in-process through ktor's MockEngine, as the HTTP client handed to the adapters.
// Each checks the key header its provider requires; replies and usage counts are computed from each request.
package stubs

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import stubs.OllamaStandIn.Companion.pieces
import stubs.OllamaStandIn.Companion.words

class CloudStandIn(private val apiKey: String) {
    val openAiModels = listOf("gpt-small", "gpt-large")
    /** xAI language models with their input modalities; a test may change it. */
    val xaiModels = mutableListOf("grok-4" to listOf("text", "image"), "grok-3-mini" to listOf("text"))
    val anthropicModels = listOf("claude-haiku-4-5", "claude-sonnet-4-5", "claude-opus-4-1")
    val azureDeployment = "colter-gpt"
    private val seenPrompts = ConcurrentHashMap.newKeySet<String>()

    val client = HttpClient(MockEngine { request -> handle(request) }) {
        install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true }) }
        followRedirects = false
    }

    private suspend fun MockRequestHandleScope.handle(request: HttpRequestData): HttpResponseData {
        val path = request.url.encodedPath
        val body = request.body.toByteArray().decodeToString().takeIf { it.isNotBlank() }
            ?.let { Json.parseToJsonElement(it).jsonObject }
        return when (request.url.host) {
            "api.anthropic.com" -> {
                if (request.headers["x-api-key"] != apiKey || request.headers["anthropic-version"] == null) return unauthorized()
                when {
                    path == "/v1/messages" -> anthropicMessages(requireNotNull(body))
                    path == "/v1/models" -> anthropicPage(request)
                    path.startsWith("/v1/models/") -> anthropicModel(path.removePrefix("/v1/models/"))
                        ?.let { json(it.toString()) } ?: notFound()
                    else -> notFound()
                }
            }
            "colter.openai.azure.com" -> {
                if (request.headers["api-key"] != apiKey) return unauthorized()
                val prefix = "/openai/deployments/$azureDeployment/chat/completions"
                // Any api-version value is accepted here, whereas Azure rejects versions it does
                // not support.
                if (path != prefix || request.url.parameters["api-version"] == null) return notFound()
                chat(azureDeployment, requireNotNull(body))
            }
            else -> {
                if (request.headers[HttpHeaders.Authorization] != "Bearer $apiKey") return unauthorized()
                val xai = request.url.host == "api.x.ai"
                when (path) {
                    "/v1/models" -> if (xai) notFound() else json(buildJsonObject {
                        put("data", JsonArray(openAiModels.map { id -> buildJsonObject { put("id", id) } }))
                    }.toString())
                    "/v1/language-models" -> if (!xai) notFound() else json(buildJsonObject {
                        put("models", JsonArray(xaiModels.map { (id, input) ->
                            buildJsonObject {
                                put("id", id)
                                put("input_modalities", JsonArray(input.map(::JsonPrimitive)))
                                put("output_modalities", buildJsonArray { add(JsonPrimitive("text")) })
                            }
                        }))
                    }.toString())
                    "/v1/chat/completions" -> {
                        val model = requireNotNull(body)["model"]!!.jsonPrimitive.content
                        if (model !in openAiModels && xaiModels.none { it.first == model }) notFound() else chat(model, body)
                    }
                    else -> notFound()
                }
            }
        }
    }

    /**
     * Every reply is the model name followed by the echoed prompt, not generated text.
     */
    private fun reply(model: String, prompt: String) = "$model heard: $prompt"

    /** Prompt tokens, of which those of a prompt already seen count as cached. */
    private fun promptUsage(prompt: String): Pair<Int, Int> = words(prompt) to if (seenPrompts.add(prompt)) 0 else words(prompt)

    private fun MockRequestHandleScope.chat(model: String, request: JsonObject): HttpResponseData {
        val prompt = request["messages"]!!.jsonArray.last().jsonObject["content"]!!.jsonPrimitive.content
        // max_tokens caps the number of word pieces here, not tokens as in the real APIs.
        val pieces = pieces(reply(model, prompt), (request["max_tokens"] as? JsonPrimitive)?.intOrNull)
        // Only an explicit stream:false gets a plain JSON reply. A request that omits stream is
        // streamed here, whereas the OpenAI API treats a missing stream as false.
        if (request["stream"]?.jsonPrimitive?.booleanOrNull == false) {
            return json(buildJsonObject {
                put("choices", buildJsonArray {
                    add(buildJsonObject {
                        put("message", buildJsonObject { put("role", "assistant"); put("content", pieces.joinToString("")) })
                    })
                })
            }.toString())
        }
        // Prompt and completion counts here are words and pieces, not tokenizer tokens. Any
        // repeated prompt is reported as fully cached, unlike the real services, which count
        // tokens and apply their own caching rules.
        val (promptTokens, cached) = promptUsage(prompt)
        val events = pieces.map { piece ->
            buildJsonObject {
                put("choices", buildJsonArray {
                    add(buildJsonObject { put("index", 0); put("delta", buildJsonObject { put("content", piece) }) })
                })
            }.toString()
        }.toMutableList()
        val usage = (request["stream_options"] as? JsonObject)?.get("include_usage")?.jsonPrimitive?.booleanOrNull == true
        if (usage) events += buildJsonObject {
            put("choices", JsonArray(emptyList()))
            put("usage", buildJsonObject {
                put("prompt_tokens", promptTokens)
                put("completion_tokens", pieces.size)
                put("prompt_tokens_details", buildJsonObject { put("cached_tokens", cached) })
            })
        }.toString()
        events += "[DONE]"
        return sse(events.joinToString("") { "data: $it\n\n" })
    }

    private fun anthropicModel(id: String): JsonObject? = id.takeIf { it in anthropicModels }?.let {
        buildJsonObject {
            put("id", id)
            put("display_name", id.split('-').joinToString(" ") { part -> part.replaceFirstChar(Char::uppercase) })
            put("lifecycle", "active")
            put("max_input_tokens", 200_000)
            put("max_tokens", 8_192)
        }
    }

    /** Pages of at most two models, whatever larger limit is asked for. */
    private fun MockRequestHandleScope.anthropicPage(request: HttpRequestData): HttpResponseData {
        val after = request.url.parameters["after_id"]
        val start = after?.let { anthropicModels.indexOf(it) + 1 } ?: 0
        val limit = minOf(request.url.parameters["limit"]?.toInt() ?: 20, 2)
        val page = anthropicModels.drop(start).take(limit)
        return json(buildJsonObject {
            put("data", JsonArray(page.mapNotNull(::anthropicModel)))
            put("has_more", start + page.size < anthropicModels.size)
            put("last_id", page.lastOrNull())
        }.toString())
    }

    private fun MockRequestHandleScope.anthropicMessages(request: JsonObject): HttpResponseData {
        val model = request["model"]!!.jsonPrimitive.content
        if (model !in anthropicModels) return notFound()
        val prompt = request["messages"]!!.jsonArray.last().jsonObject["content"]!!.jsonPrimitive.content
        val pieces = pieces(reply(model, prompt), request["max_tokens"]!!.jsonPrimitive.intOrNull)
        val (promptTokens, cached) = promptUsage(prompt)
        val events = buildList {
            add("message_start" to buildJsonObject {
                put("message", buildJsonObject {
                    put("model", model)
                    put("role", "assistant")
                    put("usage", buildJsonObject {
                        put("input_tokens", promptTokens - cached)
                        put("cache_read_input_tokens", cached)
                        put("cache_creation_input_tokens", 0)
                        put("output_tokens", 1)
                    })
                })
            })
            add("content_block_start" to buildJsonObject {
                put("index", 0)
                put("content_block", buildJsonObject { put("type", "text"); put("text", "") })
            })
            pieces.forEach { piece ->
                add("content_block_delta" to buildJsonObject {
                    put("index", 0)
                    put("delta", buildJsonObject { put("type", "text_delta"); put("text", piece) })
                })
            }
            add("content_block_stop" to buildJsonObject { put("index", 0) })
            add("message_delta" to buildJsonObject {
                put("delta", buildJsonObject { put("stop_reason", "end_turn") })
                put("usage", buildJsonObject { put("output_tokens", pieces.size) })
            })
            add("message_stop" to buildJsonObject {})
        }
        return sse(events.joinToString("") { (name, data) ->
            val payload = JsonObject(mapOf("type" to JsonPrimitive(name)) + data)
            "event: $name\ndata: $payload\n\n"
        })
    }

    private fun MockRequestHandleScope.json(text: String) =
        respond(text, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))

    private fun MockRequestHandleScope.sse(text: String) =
        respond(text, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "text/event-stream"))

    private fun MockRequestHandleScope.unauthorized() =
        respond("""{"error":{"message":"invalid API key"}}""", HttpStatusCode.Unauthorized)

    private fun MockRequestHandleScope.notFound() =
        respond("""{"error":{"message":"not found"}}""", HttpStatusCode.NotFound)
}
