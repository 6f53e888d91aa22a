package app.host.persistence

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import kotlinx.datetime.Instant

/** One model row to insert or update. */
data class ModelUpsert(
    val id: String,
    val providerId: String,
    val providerType: ProviderType,
    val providerLabel: String,
    val modelId: String,
    val displayName: String,
    val executionLocation: ExecutionLocation,
    val privacy: PrivacyClassification,
    val streaming: Boolean,
    val toolCall: Boolean,
    val vision: Boolean,
    val structuredOutput: Boolean,
    val embedding: Boolean,
    val codingSuitable: Boolean,
    val contextCapacity: Int?,
    val estimatedLatencyMs: Long?,
    val costMetadata: String?,
    val enabled: Boolean,
    val available: Boolean,
    val health: HealthStatus,
    val lastChecked: Instant?,
    val failureReason: String?,
)
