/*
 * An immutable value that bundles two counts with lists of discovered and changed model
 * definitions.
 */
package app.host.persistence

import app.shared.contracts.http.ModelDefinitionDto

data class ModelReconciliation(
    val reportedCount: Int,
    val discovered: List<ModelDefinitionDto>,
    val changed: List<ModelDefinitionDto>,
    val unavailableCount: Int,
)
