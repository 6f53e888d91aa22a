package app.host

import app.host.model.impl.DevelopmentProviderAdapter
import app.host.provider.ModelDoesNotSupportImagesException
import app.host.provider.ModelInputContextExceededException
import app.host.provider.ModelRegistry.ActionResult
import app.host.provider.ModelStreamEvent
import app.host.provider.MultimodalProviderNotImplementedException
import app.host.provider.ProviderConfig
import app.host.provider.ProviderImage
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelUsageDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.RefreshProviderRequest
import app.shared.contracts.http.TestModelRequest
import app.shared.contracts.http.TestProviderRequest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.OllamaStandIn

class OllamaTest {
    private val ollama = OllamaStandIn().start()
    private val host = TestHost().apply { admitPersonalExecution = true }
    private val endpoint = "http://127.0.0.1:11434"
    private val text = "qwen2.5-coder:7b"
    private val vision = "llava:7b"

    @AfterEach
    fun stop() = ollama.close()

    @Test
    fun `a provider test reports online, then unreachable once Ollama stops`() = runBlocking<Unit> {
        val id = host.configure(ProviderType.OLLAMA, endpoint)
        val online = (host.registry.testProvider(id, TestProviderRequest("t1")) as ActionResult.Ok).value
        assertTrue(online.success && online.latencyMs != null)
        ollama.close()
        val offline = (host.registry.testProvider(id, TestProviderRequest("t2")) as ActionResult.Ok).value
        assertEquals("Ollama is not reachable", offline.detail)
        assertEquals(HealthStatus.UNAVAILABLE, host.registry.provider(id)!!.healthStatus)
        assertEquals(2, host.events(EventType.PROVIDER_HEALTH_CHANGED).size)
    }

    @Test
    fun `a provider test does not follow a redirect away from the configured endpoint`() = runBlocking<Unit> {
        val moved = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.responseHeaders.add("Location", "$endpoint${it.requestURI}"); it.sendResponseHeaders(302, -1); it.close() }
            start()
        }
        val id = host.configure(ProviderType.OLLAMA, "http://127.0.0.1:${moved.address.port}")
        val result = (host.registry.testProvider(id, TestProviderRequest("t1")) as ActionResult.Ok).value
        moved.stop(0)
        assertEquals("Ollama model discovery HTTP 302", result.detail)
        assertTrue(ollama.requests.isEmpty())
    }

    @Test
    fun `refresh discovers both models and marks one that vanished unavailable`() = runBlocking<Unit> {
        val models = host.refreshed(ProviderType.OLLAMA, endpoint)
        assertTrue(host.registry.model(models.getValue(vision))!!.capabilities.vision)
        assertFalse(host.registry.model(models.getValue(text))!!.capabilities.vision)
        assertEquals(2, host.events(EventType.MODEL_DISCOVERED).size)
        ollama.models.remove(vision)
        val providerId = host.registry.model(models.getValue(text))!!.providerId
        val again = host.registry.refreshProvider(providerId, RefreshProviderRequest("r2"))
        assertEquals(1, (again as ActionResult.Ok).value.unavailable)
        assertFalse(host.registry.model(models.getValue(vision))!!.available)
        assertTrue(host.registry.model(models.getValue(text))!!.available)
    }

    @Test
    fun `model test previews the reply and chat with usage reports the counts`() = runBlocking<Unit> {
        val model = host.refreshed(ProviderType.OLLAMA, endpoint).getValue(text)
        val tested = (host.registry.testModel(model, TestModelRequest("m1", "say hi")) as ActionResult.Ok).value
        assertEquals("qwen2.5-coder:7b heard: say hi", tested.message)
        assertTrue(host.registry.testModel(model, TestModelRequest("m2", "")) is ActionResult.Failure)
        val long = (host.registry.testModel(model, TestModelRequest("m3", "a ".repeat(200))) as ActionResult.Ok).value
        assertEquals(60, long.message.trim().split(" ").size)

        val definition = host.registry.model(model)!!
        val events = host.registry.streamChatWithUsage(definition, host.registry.provider(definition.providerId)!!, "one two three").toList()
        assertEquals("qwen2.5-coder:7b heard: one two three", events.filterIsInstance<ModelStreamEvent.Text>().joinToString("") { it.delta })
        val usage = events.filterIsInstance<ModelStreamEvent.Usage>().single().counts
        assertEquals(5L, usage.outputTokens)
        assertTrue(usage.inputTokens!! > 3)
    }

    @Test
    fun `image chat reaches a vision model and is refused for a text model`() = runBlocking<Unit> {
        val models = host.refreshed(ProviderType.OLLAMA, endpoint)
        val provider = host.registry.provider(host.registry.model(models.getValue(text))!!.providerId)!!
        val adapter = host.registry.adapterFor(provider)
        val image = listOf(ProviderImage("aGVsbG8=", "image/png"))
        val reply = adapter.streamChatMultimodal(vision, "what is this", image).toList().joinToString("")
        assertEquals("I received 1 image. llava:7b heard: what is this", reply)
        assertThrows(ModelDoesNotSupportImagesException::class.java) {
            runBlocking { adapter.streamChatMultimodal(text, "what is this", image).toList() }
        }
        val development = DevelopmentProviderAdapter(
            ProviderConfig("dev", ProviderType.DEVELOPMENT, "dev", null, ExecutionLocation.LOCAL, PrivacyClassification.LOCAL_ONLY, true, null, null),
        )
        assertThrows(MultimodalProviderNotImplementedException::class.java) {
            runBlocking { development.streamChatMultimodal("dev-model", "x", image).toList() }
        }
    }

    @Test
    fun `bounded delivery chat answers JSON or the schema within its budgets`() = runBlocking<Unit> {
        val model = host.refreshed(ProviderType.OLLAMA, endpoint).getValue(text)
        val json = host.registry.streamBoundedDeliveryChat(model, "plan it", 64, 10_000).toList()
        val reply = json.filterIsInstance<ModelStreamEvent.Text>().joinToString("") { it.delta }
        assertEquals("qwen2.5-coder:7b heard: plan it", Json.parseToJsonElement(reply).jsonObject["reply"].toString().trim('"'))
        val schema = buildJsonObject {
            put("type", "object")
            put("properties", buildJsonObject { put("words", buildJsonObject { put("type", "integer") }) })
        }
        val shaped = host.registry.streamBoundedDeliveryChat(model, "plan it now", 64, 10_000, schema).toList()
        assertEquals("""{"words":3}""", shaped.filterIsInstance<ModelStreamEvent.Text>().joinToString("") { it.delta })
        assertEquals(ModelUsageDto(3, 1), shaped.filterIsInstance<ModelStreamEvent.Usage>().single().counts)
        val cut = host.registry.streamBoundedDeliveryChat(model, "a b c d e f", 2, 10_000).toList()
        assertEquals(2, cut.filterIsInstance<ModelStreamEvent.Text>().size)
    }

    @Test
    fun `bounded input is checked against the Qwen2 budget read from api show`() = runBlocking<Unit> {
        val model = host.refreshed(ProviderType.OLLAMA, endpoint).getValue(text)
        host.registry.requireBoundedDeliveryInput(model, "small prompt", 512)
        assertFalse("/api/show" in ollama.requests)
        host.registry.requireBoundedDeliveryInput(model, "function ".repeat(4_000), 512)
        assertTrue("/api/show" in ollama.requests)
        assertThrows(ModelInputContextExceededException::class.java) {
            runBlocking { host.registry.requireBoundedDeliveryInput(model, "#".repeat(33_000), 512) }
        }
        val provider = host.registry.provider(host.registry.model(model)!!.providerId)!!
        host.providers.upsertProvider(provider.id, provider.type, provider.label, "http://127.0.0.2:11434",
            provider.executionLocation, provider.privacyClassification, true, null, null)
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { host.registry.requireBoundedDeliveryInput(model, "small prompt", 512) }
        }
    }
}
