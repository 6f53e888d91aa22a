/*
 * Bundles a provider refresh result with whether provider health changed and the discovered and
 * changed model definitions.
 */
package app.host.persistence

import app.shared.contracts.http.ModelDefinitionDto
import app.shared.contracts.http.RefreshProviderResult

data class ProviderRefreshCommit(
    val result: RefreshProviderResult,
    val providerHealthChanged: Boolean,
    val discoveredModels: List<ModelDefinitionDto>,
    val changedModels: List<ModelDefinitionDto>,
)
