// Example: the host's part, wired as the host application would, against the Ollama stand-in from stubs/.
package examples

import app.host.account.PersonalExecutionDeniedException
import app.host.model.RegistryBackedModelAdapterResolver
import app.host.persistence.Database
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ProviderActionRepository
import app.host.persistence.ProviderMutationPersistenceResult
import app.host.persistence.ProviderRepository
import app.host.provider.ModelProviderFactory
import app.host.provider.ModelRegistry
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import app.shared.contracts.http.RefreshProviderRequest
import app.shared.contracts.http.TestModelRequest
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import stubs.OllamaStandIn

/**
 * runBlocking lets main call the suspending registry and adapter methods directly. The arguments,
 * joined by spaces, become the prompt used for both generate and testModel.
 */
fun main(args: Array<String>) = runBlocking {
    // With no arguments the joined string is empty, so ifBlank supplies the fallback; args [hi,
    // there] give "hi there".
    val prompt = args.joinToString(" ").ifBlank { "Say hello" }
    OllamaStandIn().start().use {
        val secrets = mutableMapOf<String, String>()
        // The keychain, storeCredential and credentialAvailable all read or write this one map. A
        // secret stored while configuring is therefore found by the keychain and counted as
        // available.
        val keychain = SecureCredentialStore { secrets[it] }
        // Each run gets a new temporary file, so the schema is applied to an empty database.
        val db = Database(Files.createTempFile("colter-example", ".db").toString())
        val providers = ProviderRepository(db)
        val assignments = ModelAssignmentRepository(db)
        val actions = ProviderActionRepository(providers)
        val registry = ModelRegistry(
            providers,
            assignments,
            ModelProviderFactory(keychain),
            broadcaster = { println("event ${it.type}: ${it.payload}") },
            // Stands in for the host's account policy, which refuses personal execution here.
            personalExecutionAdmission = {
                throw PersonalExecutionDeniedException("PERSONAL_EXECUTION_DENIED", "this account may not run personal chats")
            },
            credentialAvailable = { it in secrets },
            actionRepository = actions,
        )
        val configured = actions.configureProvider(
            "example-ollama", "ollama-local", ProviderType.OLLAMA, "Local Ollama", "http://127.0.0.1:11434",
            ExecutionLocation.LOCAL, PrivacyClassification.LOCAL_ONLY, enabled = true, secret = null, deploymentName = null,
            credentialStoreNamespace = "example", canResolveStorageNamespace = { true },
            storeCredential = { providerId, secret -> "cred-$providerId".also { secrets[it] = secret } },
            retrieveCredentialByProviderId = { secrets["cred-$it"] },
        )
        // The cast assumes configuration succeeded; any other result type throws
        // ClassCastException here.
        val providerId = (configured as ProviderMutationPersistenceResult.Ok).result.providerId
        // The refresh comes before listModels, whose lookup below expects a model of this
        // provider.
        println("refresh: ${registry.refreshProvider(providerId, RefreshProviderRequest("example-refresh"))}")
        // first throws NoSuchElementException when this provider has no model without vision.
        val model = registry.listModels().first { it.providerId == providerId && !it.capabilities.vision }
        // This assignment is what assignments::applicationDefault hands to the resolver below.
        println("application default: ${assignments.set("example-default", ModelAssignmentLevel.APPLICATION_DEFAULT, model.id, null, null)}")
        // The !! throws NullPointerException if resolve returns null for this name.
        val executive = RegistryBackedModelAdapterResolver(registry, assignments::applicationDefault)
            .resolve("cheapest-capable-default")!!
        println("generate with ${executive.modelName}: ${executive.generate(prompt)}")
        val tested = registry.testModel(model.id, TestModelRequest("example-test", prompt))
        println("testModel: $tested")
    }
}
