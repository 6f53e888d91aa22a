/*
 * Turns a requested model id into a registry-backed adapter. It returns null when the id is
 * neither registered nor a default alias, when the alias has no default, when the target is
 * missing, or when its registry assignment failed.
 */
package app.host.model

import app.host.provider.ModelRegistry
import app.shared.contracts.http.ExecutionLocation

class RegistryBackedModelAdapterResolver(
    private val registry: ModelRegistry,
    private val applicationDefaultModelId: () -> String?
) {
    fun resolve(requestedModelId: String): ModelAdapter? {
        // Known registry ids are used as-is; default aliases map to the application's default model.
        val modelId = if (registry.model(requestedModelId) != null) {
            requestedModelId
        } else if (requestedModelId in APPLICATION_DEFAULT_ALIASES) {
            applicationDefaultModelId()
        } else {
            null
        } ?: return null
        // A recorded assignment failure rejects a model even though the registry knows it.
        if (registry.modelAssignmentFailure(modelId) != null) {
            return null
        }
        // Looked up again because an alias's default id has not yet been checked against the
        // registry.
        val model = registry.model(modelId) ?: return null
        return RegistryBackedModelAdapter(
            registry = registry,
            registryModelId = modelId,
            provider = model.providerType.toDomainProvider(),
            local = model.executionLocation == ExecutionLocation.LOCAL,
            vision = model.capabilities.vision,
            displayName = model.displayName
        )
    }

    companion object {
        val APPLICATION_DEFAULT_ALIASES: Set<String> = setOf(
            "cheapest-capable-default",
            "deterministic-capable-default"
        )
    }
}
