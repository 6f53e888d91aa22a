/*
 * Represents each outcome of admitting a durable action as one sealed case, so an exhaustive when
 * must handle claim, replay, replayed failure, rejection, pending and idempotency conflict.
 */
package app.host.persistence

import app.shared.contracts.http.ProviderDto

/**
 * Covariant in T, so cases typed Nothing fit any DurableActionAdmission<T>; only Replayed carries
 * a value of T.
 */
sealed class DurableActionAdmission<out T> {
    data class Claimed(
        val storageKey: String,
        val ownerToken: String,
        val provider: ProviderDto,
    ) : DurableActionAdmission<Nothing>()

    data class Replayed<T>(
        val result: T,
    ) : DurableActionAdmission<T>()

    data class ReplayedFailure(
        val code: String,
        val message: String,
    ) : DurableActionAdmission<Nothing>()

    data class Rejected(
        val code: String,
        val message: String,
    ) : DurableActionAdmission<Nothing>()

    data class Pending(
        val storageKey: String,
    ) : DurableActionAdmission<Nothing>()

    data object IdempotencyConflict : DurableActionAdmission<Nothing>()
}
