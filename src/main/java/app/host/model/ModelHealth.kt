/*
 * Serializable health report for one provider, with locality, a healthy flag and detail text.
 */
package app.host.model

import app.shared.domain.ModelProvider
import kotlinx.serialization.Serializable

@Serializable
data class ModelHealth(
    val provider: ModelProvider,
    val isLocal: Boolean,
    val healthy: Boolean,
    val detail: String
)
