package app.host

import app.host.model.impl.DevelopmentProviderAdapter
import app.host.persistence.ProviderMutationPersistenceResult
import app.host.provider.HealthResult
import app.host.provider.ModelProviderAdapter
import app.host.provider.ModelRegistry
import app.host.provider.ModelRegistry.ActionResult
import app.host.provider.ModelRegistry.ProviderRemovalResult
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.RemoveProviderRequest
import app.shared.contracts.http.SetModelEnabledRequest
import app.shared.contracts.http.SetProviderEnabledRequest
import app.shared.contracts.http.TestProviderRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProviderManagementTest {
    private val host = TestHost()

    @Test
    fun `configure stores the secret and replays by key`() {
        // A new provider's credentialRef is whatever storeCredential returned, here "cred-" plus
        // the provider id.
        val first = host.configureResult(ProviderType.OPENAI_COMPATIBLE, key = "k1", endpoint = "https://api.openai.com", secret = "s1")
        val providerId = (first as ProviderMutationPersistenceResult.Ok).result.providerId
        val stored = host.registry.provider(providerId)!!
        assertEquals("cred-$providerId", stored.credentialRef)
        assertEquals("s1", host.secrets[stored.credentialRef])
        // Same key with the same fingerprint answers the first result, marked replayed, and
        // configures nothing new.
        val again = host.configureResult(ProviderType.OPENAI_COMPATIBLE, key = "k1", endpoint = "https://api.openai.com", secret = "s1")
        assertEquals(ProviderMutationPersistenceResult.Ok(first.result, replayed = true), again)
        assertEquals(
            ProviderMutationPersistenceResult.IdempotencyConflict,
            host.configureResult(ProviderType.OPENAI_COMPATIBLE, key = "k1", endpoint = "https://other.example", secret = "s1"),
        )
        // The fingerprint only records that a secret was given, so it equals the first call's; the
        // conflict is expected from the differing secret value alone.
        assertEquals(
            ProviderMutationPersistenceResult.IdempotencyConflict,
            host.configureResult(ProviderType.OPENAI_COMPATIBLE, key = "k1", endpoint = "https://api.openai.com", secret = "s2"),
        )
    }

    @Test
    fun `a configuration left pending after its credential write is recovered`() {
        // storeCredential writes the secret and then throws, leaving a configuration whose
        // credential exists but which never finished.
        val crashed = runCatching {
            host.actions.configureProvider(
                "k-crash", "fp", ProviderType.OPENAI_COMPATIBLE, "pending", null, ExecutionLocation.CLOUD,
                PrivacyClassification.PUBLIC_CLOUD, true, "secret", null, "test", { true },
                { providerId, value -> host.secrets["cred-$providerId"] = value; error("crashed after the credential write") },
                { host.secrets["cred-$it"] },
            )
        }
        assertTrue(crashed.isFailure)
        // A configuration stuck in this state is not listed as a provider.
        assertTrue(host.registry.listProviders().isEmpty())
        // Recovery gets fresh callbacks. The secret is already in the map under "cred-" plus the
        // id, so rereading it finds the value the crashed call wrote.
        val recovered = host.actions.recoverPendingProviderConfigurations(
            { true },
            { providerId, value -> "cred-$providerId".also { host.secrets[it] = value } },
            { host.secrets["cred-$it"] },
        )
        assertEquals(listOf("pending"), recovered.map { it.label })
        assertEquals(listOf("pending"), host.registry.listProviders().map { it.label })
    }

    @Test
    fun `the catalogue overlays credentials, provider state and unsupported types`() {
        val cloud = host.configure(ProviderType.OPENAI_COMPATIBLE, endpoint = "https://api.openai.com", secret = "s")
        // credentialAvailable reads the same map, so clearing it makes the stored credential
        // unavailable without touching the provider row.
        host.secrets.clear()
        val overlaid = host.registry.provider(cloud)!!
        assertEquals(HealthStatus.UNAVAILABLE, overlaid.healthStatus)
        assertEquals(ModelRegistry.CHANNEL_CREDENTIAL_UNAVAILABLE, overlaid.failureReason)
        assertEquals(false, overlaid.credentialAvailable)

        val model = host.refreshed(ProviderType.DEVELOPMENT).getValue("dev-model")
        assertTrue(host.registry.model(model)!!.available)
        val providerId = host.registry.model(model)!!.providerId
        host.providers.updateHealth(providerId, HealthStatus.OFFLINE, "down", "2026-01-01T00:00:00Z")
        assertEquals(HealthStatus.OFFLINE, host.registry.model(model)!!.healthStatus)
        assertFalse(host.registry.model(model)!!.available)
        // Back to ONLINE so the next failure reason comes from disabling alone, not from health.
        host.providers.updateHealth(providerId, HealthStatus.ONLINE, null, "2026-01-01T00:00:00Z")
        host.registry.enableProvider(providerId, false)
        assertEquals("provider is disabled", host.registry.model(model)!!.failureReason)

        // With development providers disallowed, both DEVELOPMENT and ON_DEVICE are stored
        // disabled, and enabling one is refused as UNAVAILABLE.
        val closed = TestHost(allowDevelopment = false)
        val dev = closed.configure(ProviderType.DEVELOPMENT)
        val onDevice = closed.configure(ProviderType.ON_DEVICE)
        assertFalse(closed.registry.provider(dev)!!.enabled)
        assertFalse(closed.registry.provider(onDevice)!!.enabled)
        val enable = closed.registry.setProviderEnabled(dev, SetProviderEnabledRequest("e", true, 1))
        assertEquals(ModelRegistry.Errors.UNAVAILABLE, (enable as ActionResult.Failure).code)
    }

    @Test
    fun `provider enablement is revision checked, replayed and broadcast once`() {
        val id = host.configure(ProviderType.DEVELOPMENT)
        // Expected revision 7 against a new provider at revision 1 is stale and changes nothing.
        val stale = host.registry.setProviderEnabled(id, SetProviderEnabledRequest("e0", false, 7))
        assertEquals(ModelRegistry.Errors.STALE_PROVIDER, (stale as ActionResult.Failure).code)
        // Revision 1 matches, so the change applies and the revision becomes 2.
        val disabled = host.registry.setProviderEnabled(id, SetProviderEnabledRequest("e1", false, 1))
        assertEquals(2L, ((disabled as ActionResult.Ok).value).revision)
        val replay = host.registry.setProviderEnabled(id, SetProviderEnabledRequest("e1", false, 1))
        assertTrue((replay as ActionResult.Ok).replayed)
        // Only the applied change broadcasts; the stale call and the replay add no event.
        assertEquals(1, host.events(EventType.PROVIDER_CONFIGURED).size)
        // Key e1 reused with a different body conflicts even though revision 2 is current.
        val conflict = host.registry.setProviderEnabled(id, SetProviderEnabledRequest("e1", true, 2))
        assertEquals(ModelRegistry.Errors.IDEMPOTENCY_CONFLICT, (conflict as ActionResult.Failure).code)
        // enableProvider takes no key or revision, yet still bumps the revision, here from 2 to 3.
        host.registry.enableProvider(id, true)
        assertTrue(host.registry.provider(id)!!.enabled)
        assertEquals(3L, host.registry.provider(id)!!.revision)

        val keyless = host.configure(ProviderType.OPENAI_COMPATIBLE, endpoint = "https://api.openai.com", secret = "s")
        host.registry.enableProvider(keyless, false)
        host.secrets.clear()
        // Revision 2 follows the disable above. With its secret gone, a keyed provider cannot be
        // enabled, and the failure message names the credential channel.
        val blocked = host.registry.setProviderEnabled(keyless, SetProviderEnabledRequest("e2", true, 2))
        assertEquals(ModelRegistry.CHANNEL_CREDENTIAL_UNAVAILABLE, (blocked as ActionResult.Failure).message)
    }

    @Test
    fun `model enablement and rename follow the same rules`() {
        val model = host.refreshed(ProviderType.DEVELOPMENT).getValue("dev-model")
        // Models carry their own revision check: 9 against a fresh model's 1 is STALE_MODEL.
        val stale = host.registry.setModelEnabled(model, SetModelEnabledRequest("m0", false, 9))
        assertEquals(ModelRegistry.Errors.STALE_MODEL, (stale as ActionResult.Failure).code)
        val disabled = host.registry.setModelEnabled(model, SetModelEnabledRequest("m1", false, 1))
        assertTrue((disabled as ActionResult.Ok).value.changed)
        assertTrue((host.registry.setModelEnabled(model, SetModelEnabledRequest("m1", false, 1)) as ActionResult.Ok).replayed)
        assertEquals(1, host.events(EventType.MODEL_UPDATED).size)
        assertEquals("model is disabled", host.registry.modelAssignmentFailure(model))
        host.registry.enableModel(model, true)
        assertTrue(host.registry.model(model)!!.enabled)
        host.registry.renameModel(model, "My model")
        assertEquals("My model", host.registry.model(model)!!.userDisplayNameOverride)
    }

    @Test
    fun `removal is blocked while assigned, then removes and leaves a credential receipt`() {
        val models = host.refreshed(ProviderType.DEVELOPMENT)
        val model = models.getValue("dev-model")
        val providerId = host.registry.model(model)!!.providerId
        // An application default pointing at the model blocks removing its provider; Blocked lists
        // the assigned model ids.
        host.assignments.set("a1", ModelAssignmentLevel.APPLICATION_DEFAULT, model, null, null)
        val blocked = host.registry.removeProvider(providerId)
        assertEquals(ProviderRemovalResult.Blocked(listOf(model)), blocked)
        host.assignments.clearApplicationDefault("c1")

        val cloud = host.configure(ProviderType.OPENAI_COMPATIBLE, endpoint = "https://api.openai.com", secret = "s")
        val removed = host.registry.removeProvider(cloud, RemoveProviderRequest("r1", 1))
        assertInstanceOf(ProviderRemovalResult.Removed::class.java, removed)
        assertInstanceOf(ProviderRemovalResult.Removed::class.java, host.registry.removeProvider(providerId))
        assertTrue(host.registry.listProviders().isEmpty() && host.registry.listModels().isEmpty())
        // Reusing r1 after the provider is gone still answers Removed, marked replayed.
        assertTrue((host.registry.removeProvider(cloud, RemoveProviderRequest("r1", 1)) as ProviderRemovalResult.Removed).replayed)
        // Two real removals give two events; the replay adds none.
        assertEquals(2, host.events(EventType.PROVIDER_REMOVED).size)
        val receipts = host.actions.pendingProviderCredentialRemovals()
        // Only the cloud provider stored a secret, so it alone leaves a credential receipt.
        assertEquals(listOf("cred-$cloud"), receipts.map { it.credentialRef })
        // Completing the receipt by its storage key and ref clears it from the pending list.
        host.actions.completeProviderCredentialRemoval(receipts.single().storageKey, "cred-$cloud")
        assertTrue(host.actions.pendingProviderCredentialRemovals().isEmpty())
    }

    @Test
    fun `removal and enablement are busy while a provider test runs`() = runBlocking<Unit> {
        val entered = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        // checkHealth stalls until released, keeping the provider test in flight while removal and
        // enablement are tried.
        val slow = TestHost.adapted({ config ->
            object : ModelProviderAdapter by DevelopmentProviderAdapter(config) {
                override suspend fun checkHealth(): HealthResult {
                    entered.complete(Unit)
                    release.await()
                    return HealthResult(HealthStatus.ONLINE, "ok")
                }
            }
        })
        val id = slow.configure(ProviderType.DEVELOPMENT)
        // Runs on another dispatcher so checkHealth can be waiting while this coroutine calls the
        // registry.
        val test = async(Dispatchers.Default) { slow.registry.testProvider(id, TestProviderRequest("t1")) }
        // Waiting for entry makes sure the test has started before the busy checks run.
        entered.await()
        assertEquals(ProviderRemovalResult.Busy, slow.registry.removeProvider(id))
        val enable = slow.registry.setProviderEnabled(id, SetProviderEnabledRequest("e1", false, 1))
        assertEquals(ModelRegistry.Errors.ACTION_IN_PROGRESS, (enable as ActionResult.Failure).code)
        // Release so the held test completes and reports success.
        release.complete(Unit)
        assertTrue((test.await() as ActionResult.Ok).value.success)
    }
}
