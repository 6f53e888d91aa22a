/*
 * Sealed outcomes of persisting a model's enabled flag: Ok and Failure both carry replayed, while
 * IdempotencyConflict carries nothing.
 */
package app.host.persistence

import app.shared.contracts.http.SetModelEnabledResponse

sealed class ModelEnabledPersistenceResult {
    data class Ok(val result: SetModelEnabledResponse, val replayed: Boolean) : ModelEnabledPersistenceResult()
    data class Failure(val code: String, val message: String, val replayed: Boolean) : ModelEnabledPersistenceResult()
    data object IdempotencyConflict : ModelEnabledPersistenceResult()
}
