/*
 * Events from a model stream, which are either incremental text deltas or usage counts.
 */
package app.host.provider

import app.shared.contracts.http.ModelUsageDto

sealed interface ModelStreamEvent {
    data class Text(val delta: String) : ModelStreamEvent

    data class Usage(val counts: ModelUsageDto) : ModelStreamEvent
}
