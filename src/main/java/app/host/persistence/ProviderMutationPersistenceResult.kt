/*
 * Persistence outcome of a provider mutation: success or coded failure, each marked replayed, or
 * an idempotency conflict.
 */
package app.host.persistence

sealed class ProviderMutationPersistenceResult<out T> {
    data class Ok<T>(
        val result: T,
        val replayed: Boolean,
    ) : ProviderMutationPersistenceResult<T>()

    data class Failure(
        val code: String,
        val message: String,
        val replayed: Boolean,
        val details: List<String> = emptyList(),
    ) : ProviderMutationPersistenceResult<Nothing>()

    /**
     * Typed Nothing, so it fits any result type.
     */
    data object IdempotencyConflict : ProviderMutationPersistenceResult<Nothing>()
}
