package app.host

import app.host.model.impl.DevelopmentProviderAdapter
import app.host.provider.ModelProviderAdapter
import app.host.provider.ModelRegistry.ActionResult
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.TestModelRequest
import app.shared.contracts.http.TestProviderRequest
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DevelopmentChatTest {
    @Test
    fun `a refreshed development provider streams the echo of the prompt`() = runBlocking<Unit> {
        val host = TestHost().apply { admitPersonalExecution = true }
        val models = host.refreshed(ProviderType.DEVELOPMENT)
        val reply = host.registry.streamChat(models.getValue("dev-model"), "hello colter").toList()
        assertEquals(listOf("[dev]", " acknowledged:", " hello", " colter"), reply)
        val providerId = host.registry.model(models.getValue("dev-model"))!!.providerId
        assertTrue((host.registry.testProvider(providerId, TestProviderRequest("t")) as ActionResult.Ok).value.success)
    }

    @Test
    fun `a model test that outlasts its timeout fails as timed out`() = runBlocking<Unit> {
        val stalled = TestHost.adapted({ config ->
            object : ModelProviderAdapter by DevelopmentProviderAdapter(config) {
                override fun streamChat(modelId: String, prompt: String) = flow<String> { awaitCancellation() }
            }
        }, modelTestTimeoutMillis = 100).apply { admitPersonalExecution = true }
        val model = stalled.refreshed(ProviderType.DEVELOPMENT).getValue("dev-model")
        val result = stalled.registry.testModel(model, TestModelRequest("slow", "hi"))
        assertEquals("model test timed out", (result as ActionResult.Ok).value.failureReason)
        val long = stalled.registry.testModel(model, TestModelRequest("long", "x".repeat(501)))
        assertEquals("VALIDATION", (long as ActionResult.Failure).code)
    }
}
