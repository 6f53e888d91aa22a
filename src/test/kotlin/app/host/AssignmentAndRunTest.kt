package app.host

import app.host.account.PersonalExecutionDeniedException
import app.host.model.RegistryBackedModelAdapterResolver
import app.host.persistence.ModelAssignmentSetResult
import app.host.provider.ModelRegistry
import app.host.provider.ModelRegistry.ActionResult
import app.host.provider.ModelRegistry.ResolvedModel
import app.host.provider.ModelStreamEvent
import app.host.provider.ProviderException
import app.host.provider.RequiredCapabilities
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.TestModelRequest
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AssignmentAndRunTest {
    private val host = TestHost()
    private val first = host.refreshed(ProviderType.DEVELOPMENT).getValue("dev-model")
    private val second = host.refreshed(ProviderType.DEVELOPMENT).getValue("dev-model")
    private val assignments = host.assignments

    private fun agentColumn(column: String): String? = host.db.withConnection { c ->
        c.createStatement().executeQuery("SELECT $column FROM agent_definition WHERE id = 'agent'").use { it.next(); it.getString(1) }
    }

    @Test
    fun `assignments replay, conflict, refuse unknown or unavailable models and write agent columns`() {
        host.db.withConnection { c -> c.createStatement().executeUpdate("INSERT INTO agent_definition(id) VALUES('agent')") }
        val set = assignments.set("p1", ModelAssignmentLevel.AGENT_PRIMARY, first, "agent", null)
        assertTrue(set is ModelAssignmentSetResult.Ok && !set.replayed)
        assertTrue((assignments.set("p1", ModelAssignmentLevel.AGENT_PRIMARY, first, "agent", null) as ModelAssignmentSetResult.Ok).replayed)
        assertEquals(ModelAssignmentSetResult.IdempotencyConflict, assignments.set("p1", ModelAssignmentLevel.AGENT_PRIMARY, second, "agent", null))
        assertEquals(ModelAssignmentSetResult.UnknownModel("nope"), assignments.set("p2", ModelAssignmentLevel.AGENT_PRIMARY, "nope", "agent", null))
        assertEquals(first, agentColumn("default_model_id"))
        assertEquals(first, host.db.withConnection { c ->
            c.createStatement().executeQuery("SELECT model_id FROM agent_model WHERE agent_definition_id = 'agent'").use { it.next(); it.getString(1) }
        })
        assignments.set("f1", ModelAssignmentLevel.AGENT_FALLBACK, second, "agent", null)
        assignments.set("o1", ModelAssignmentLevel.AGENT_OFFLINE, second, "agent", null)
        assertEquals(second, agentColumn("fallback_model_id"))
        assertEquals(second, agentColumn("offline_model_id"))

        host.registry.enableModel(second, false)
        val unavailable = assignments.set("p3", ModelAssignmentLevel.CONVERSATION_OVERRIDE, second, null, "conv", null, host.registry::modelAssignmentFailure)
        assertEquals(ModelAssignmentSetResult.UnavailableModel(second, "model is disabled"), unavailable)
    }

    @Test
    fun `resolution follows instruction, conversation, agent primary, then the application default`() {
        assignments.set("d", ModelAssignmentLevel.APPLICATION_DEFAULT, first, null, null)
        assertEquals(first, assignments.resolveForAgent("agent"))
        assertNull(assignments.resolveExplicitForAgent("agent"))
        assignments.set("p", ModelAssignmentLevel.AGENT_PRIMARY, second, "agent", null)
        assignments.set("c", ModelAssignmentLevel.CONVERSATION_OVERRIDE, first, null, "conv")
        assignments.set("i", ModelAssignmentLevel.INSTRUCTION_OVERRIDE, second, null, null, "instr")
        assertEquals(second, assignments.resolveForAgent("agent"))
        assertEquals(first, assignments.resolveForAgent("agent", "conv"))
        assertEquals(second, assignments.resolveExplicitForAgent("agent", "conv", "instr"))
        assertTrue(assignments.clearApplicationDefault("clear"))
        assertEquals(false, assignments.clearApplicationDefault("clear"))
        assertNull(assignments.applicationDefault())
        assignments.set("f", ModelAssignmentLevel.AGENT_FALLBACK, first, "agent", null)
        assertEquals(listOf("p", "f"), assignments.listForAgent("agent").map { it.id })
        assignments.removeAgentLevel(ModelAssignmentLevel.AGENT_FALLBACK, "agent")
        assertEquals(listOf("p"), assignments.listForAgent("agent").map { it.id })
        assignments.removeForProvider(setOf(second))
        assertTrue(assignments.listForAgent("agent").isEmpty())
        assertTrue(assignments.isModelAssigned(first))
    }

    @Test
    fun `a run takes the primary, else a configured fallback that satisfies, else none`() = runBlocking<Unit> {
        assignments.set("p", ModelAssignmentLevel.AGENT_PRIMARY, first, "agent", null)
        assignments.set("f", ModelAssignmentLevel.AGENT_FALLBACK, second, "agent", null)
        val primary = host.registry.resolveModelForRun("agent", null, null, RequiredCapabilities())
        assertEquals(first, (primary as ResolvedModel.Resolved).modelRowId)
        assertNull(primary.fallback)

        host.registry.enableModel(first, false)
        val fallback = host.registry.resolveModelForRun("agent", "conv", null, RequiredCapabilities(vision = true))
        assertEquals(ModelRegistry.FallbackRecord(first, second, "primary model dev-model unavailable"), (fallback as ResolvedModel.Resolved).fallback)
        assertEquals(1, host.events(EventType.MODEL_FALLBACK_ACTIVATED).size)

        val none = host.registry.resolveModelForRun("agent", null, null, RequiredCapabilities(toolCall = true))
        assertInstanceOf(ResolvedModel.None::class.java, none)
        assertInstanceOf(ResolvedModel.None::class.java, host.registry.resolveModelForRun("other", null, null, RequiredCapabilities()))
    }

    @Test
    fun `chat runs behind the personal-execution admission and the observed selection`() = runBlocking<Unit> {
        assertThrows(PersonalExecutionDeniedException::class.java) { runBlocking { host.registry.streamChat(first, "hi").toList() } }
        val tested = host.registry.testModel(first, TestModelRequest("t1", "hi"))
        assertEquals("PERSONAL_EXECUTION_DENIED: personal execution is not allowed", (tested as ActionResult.Ok).value.failureReason)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { host.registry.streamChat(first, "use sk-abcdefghijklmnopqrstuvwx") } }
        assertThrows(PersonalExecutionDeniedException::class.java) { runBlocking { host.registry.requirePersonalExecution(first) } }

        host.admitPersonalExecution = true
        val model = host.registry.model(first)!!
        val provider = host.registry.provider(model.providerId)!!
        val events = host.registry.streamChatWithUsage(model, provider, "hi there").toList()
        assertEquals("[dev] acknowledged: hi there", events.joinToString("") { (it as ModelStreamEvent.Text).delta })
        val ok = host.registry.testModel(first, TestModelRequest("t2", "ping me"))
        assertEquals("[dev] acknowledged: ping me", (ok as ActionResult.Ok).value.message)
        assertTrue((host.registry.testModel(first, TestModelRequest("t2", "ping me")) as ActionResult.Ok).replayed)
        assertEquals(ModelRegistry.Errors.VALIDATION, (host.registry.testModel(first, TestModelRequest("t3", " ")) as ActionResult.Failure).code)

        host.registry.renameModel(first, "renamed")
        assertThrows(ProviderException::class.java) {
            runBlocking { host.registry.streamChatWithUsage(model, provider, "hi").toList() }
        }
    }

    @Test
    fun `the executive adapter resolves ids and default aliases and generates without the admission`() {
        val resolver = RegistryBackedModelAdapterResolver(host.registry, assignments::applicationDefault)
        assertNull(resolver.resolve("cheapest-capable-default"))
        assignments.set("d", ModelAssignmentLevel.APPLICATION_DEFAULT, second, null, null)
        assertEquals(second, resolver.resolve("deterministic-capable-default")!!.modelId)
        assertEquals("[dev] acknowledged: write", resolver.resolve(first)!!.generate("write"))
        val chunks = mutableListOf<String>()
        resolver.resolve("cheapest-capable-default")!!.stream("go") { chunks += it }
        assertEquals(listOf("[dev]", " acknowledged:", " go"), chunks)
        assertNull(resolver.resolve("unknown-model"))
        host.registry.enableModel(first, false)
        assertNull(resolver.resolve(first))
    }
}
