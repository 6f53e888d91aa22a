/*
 * Sealed outcomes of setting a model assignment, so an exhaustive when over it must handle all
 * four cases.
 */
package app.host.persistence

import app.shared.contracts.http.ModelAssignmentDto

sealed class ModelAssignmentSetResult {
    data class Ok(
        val assignment: ModelAssignmentDto,
        val replayed: Boolean,
    ) : ModelAssignmentSetResult()

    data class UnknownModel(val modelId: String) : ModelAssignmentSetResult()
    data class UnavailableModel(val modelId: String, val reason: String) : ModelAssignmentSetResult()
    /**
     * The only case with no data, so every use refers to the same singleton.
     */
    data object IdempotencyConflict : ModelAssignmentSetResult()
}
