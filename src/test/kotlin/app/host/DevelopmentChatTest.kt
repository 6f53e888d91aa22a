package app.host

import app.shared.contracts.http.ProviderType
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DevelopmentChatTest {
    @Test
    fun `a refreshed development provider streams the echo of the prompt`() = runBlocking<Unit> {
        val host = TestHost().apply { admitPersonalExecution = true }
        val models = host.refreshed(ProviderType.DEVELOPMENT)
        val reply = host.registry.streamChat(models.getValue("dev-model"), "hello colter").toList()
        assertEquals(listOf("[dev]", "acknowledged:", "hello", "colter"), reply)
    }
}
