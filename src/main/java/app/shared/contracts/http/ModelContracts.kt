/*
 * Serializable enums and DTOs for the HTTP contract on providers, models and model assignments,
 * plus the request and result types of provider and model actions. Every action request carries an
 * idempotencyKey. The enable and remove requests also carry an expectedRevision, and ProviderDto,
 * ModelDefinitionDto and the enable responses report a revision. Nullable fields that have
 * defaults may be left out of incoming JSON.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Has DEVELOPMENT and ON_DEVICE, which the domain ModelProvider enum lacks.
 */
@Serializable
enum class ProviderType { OLLAMA, OPENAI_COMPATIBLE, XAI, AZURE_AI_FOUNDRY, ANTHROPIC, DEVELOPMENT, ON_DEVICE }

@Serializable
enum class ExecutionLocation { LOCAL, CLOUD }

@Serializable
enum class PrivacyClassification { LOCAL_ONLY, PUBLIC_CLOUD }

@Serializable
enum class HealthStatus { ONLINE, DEGRADED, OFFLINE, UNAVAILABLE }

/**
 * Declared from the narrowest scope, one instruction, to the application default; ordinal and
 * compareTo follow this order.
 */
@Serializable
enum class ModelAssignmentLevel {
    INSTRUCTION_OVERRIDE,
    CONVERSATION_OVERRIDE,
    AGENT_PRIMARY,
    AGENT_FALLBACK,
    AGENT_OFFLINE,
    APPLICATION_DEFAULT,
}

/**
 * credentialAvailable defaults to null, so JSON without it still decodes. endpoint, credentialRef
 * and deploymentName are nullable but have no default, so the JSON must include them.
 */
@Serializable
data class ProviderDto(
    val id: String,
    val type: ProviderType,
    val label: String,
    val endpoint: String?,
    val executionLocation: ExecutionLocation,
    val privacyClassification: PrivacyClassification,
    val enabled: Boolean,
    val healthStatus: HealthStatus,
    val lastHealthCheck: Instant?,
    val failureReason: String?,
    val credentialRef: String?,
    val deploymentName: String?,
    val createdAt: Instant,
    val updatedAt: Instant,
    val revision: Long,
    val credentialAvailable: Boolean? = null,
)

/**
 * Each flag defaults to false, so a missing field decodes as unsupported, and ModelCapabilityDto()
 * supports nothing.
 */
@Serializable
data class ModelCapabilityDto(
    val streaming: Boolean = false,
    val toolCall: Boolean = false,
    val vision: Boolean = false,
    val structuredOutput: Boolean = false,
    val embedding: Boolean = false,
    val codingSuitable: Boolean = false,
)

@Serializable
data class ModelDefinitionDto(
    val id: String,
    val providerId: String,
    val providerType: ProviderType,
    val providerLabel: String,
    val modelId: String,
    val displayName: String,
    val executionLocation: ExecutionLocation,
    val privacyClassification: PrivacyClassification,
    val capabilities: ModelCapabilityDto,
    val contextCapacity: Int?,
    val estimatedLatencyMs: Long?,
    val costMetadata: String?,
    val enabled: Boolean,
    val available: Boolean,
    val healthStatus: HealthStatus,
    val lastHealthCheck: Instant?,
    val failureReason: String?,
    val userDisplayNameOverride: String?,
    val createdAt: Instant,
    val updatedAt: Instant,
    val revision: Long,
)

/**
 * Both token counts may be null; cachedInputTokens may also be left out of the JSON.
 */
@Serializable
data class ModelUsageDto(
    val inputTokens: Long?,
    val outputTokens: Long?,
    val cachedInputTokens: Long? = null,
)

/**
 * modelId defaults to null, while local is required.
 */
@Serializable
data class ExecutiveModelIdentity(
    val registryModelId: String,
    val provider: String,
    val modelId: String? = null,
    val local: Boolean,
)

/**
 * Each of the three ids may be null.
 */
@Serializable
data class AgentModelAssignmentsDto(
    val primaryModelId: String?,
    val fallbackModelId: String?,
    val offlineModelId: String?,
)

/**
 * Only id, level, modelId and updatedAt are non-null; the three scope ids are nullable.
 */
@Serializable
data class ModelAssignmentDto(
    val id: String,
    val level: ModelAssignmentLevel,
    val agentDefinitionId: String?,
    val conversationId: String?,
    val instructionId: String?,
    val modelId: String,
    val updatedAt: Instant,
)

@Serializable
data class TestProviderRequest(val idempotencyKey: String)

@Serializable
data class RefreshProviderRequest(val idempotencyKey: String)

/**
 * prompt defaults to null and may be left out.
 */
@Serializable
data class TestModelRequest(val idempotencyKey: String, val prompt: String? = null)

@Serializable
data class SetProviderEnabledRequest(val idempotencyKey: String, val enabled: Boolean, val expectedRevision: Long)

@Serializable
data class SetModelEnabledRequest(val idempotencyKey: String, val enabled: Boolean, val expectedRevision: Long)

@Serializable
data class RemoveProviderRequest(val idempotencyKey: String, val expectedRevision: Long)

@Serializable
data class ConfigureProviderResponse(val providerId: String)

@Serializable
data class TestProviderResult(val providerId: String, val success: Boolean, val detail: String, val latencyMs: Long?)

@Serializable
data class RefreshProviderResult(val providerId: String, val reported: Int, val discovered: Int, val unavailable: Int)

@Serializable
data class SetProviderEnabledResponse(val providerId: String, val enabled: Boolean, val revision: Long, val changed: Boolean)

@Serializable
data class SetModelEnabledResponse(
    val modelId: String,
    val enabled: Boolean,
    val operational: Boolean,
    val revision: Long,
    val changed: Boolean,
)

@Serializable
data class RemoveProviderResponse(val providerId: String)

/**
 * latencyMs is required here, whereas TestProviderResult allows null; failureReason defaults to
 * null.
 */
@Serializable
data class TestModelResult(
    val modelId: String,
    val success: Boolean,
    val message: String,
    val latencyMs: Long,
    val executionLocation: ExecutionLocation,
    val displayName: String,
    val failureReason: String? = null,
)
