/*
 * Has the same set of outcomes as DurableActionAdmission, but fixed to model tests: a claim
 * carries a ModelDefinitionDto and a replay carries a TestModelResult, so no type parameter is
 * needed.
 */
package app.host.persistence

import app.shared.contracts.http.ModelDefinitionDto
import app.shared.contracts.http.TestModelResult

sealed class DurableModelTestAdmission {
    data class Claimed(
        val storageKey: String,
        val ownerToken: String,
        val model: ModelDefinitionDto,
    ) : DurableModelTestAdmission()

    /**
     * This is the only case that holds a finished TestModelResult; ReplayedFailure carries a code
     * and message instead.
     */
    data class Replayed(
        val result: TestModelResult,
    ) : DurableModelTestAdmission()

    data class ReplayedFailure(
        val code: String,
        val message: String,
    ) : DurableModelTestAdmission()

    data class Rejected(
        val code: String,
        val message: String,
    ) : DurableModelTestAdmission()

    data class Pending(
        val storageKey: String,
    ) : DurableModelTestAdmission()

    data object IdempotencyConflict : DurableModelTestAdmission()
}
