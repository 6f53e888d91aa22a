/*
 * Serializable event envelope and payloads for realtime broadcasts. EventEnvelope pairs an
 * EventType with a creation Instant and one EventPayload subclass, and each type has a matching
 * payload class. Nothing here checks that the type and the payload agree, so the sender pairs them
 * itself.
 */
package app.shared.contracts.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
enum class EventType {
    MODEL_UPDATED,
    MODEL_DISCOVERED,
    MODEL_FALLBACK_ACTIVATED,
    PROVIDER_CONFIGURED,
    PROVIDER_HEALTH_CHANGED,
    PROVIDER_REMOVED,
}

@Serializable
data class EventEnvelope(val type: EventType, val createdAt: Instant, val payload: EventPayload)

@Serializable
sealed class EventPayload {
    @Serializable
    data class ModelUpdated(val modelId: String, val enabled: Boolean, val available: Boolean) : EventPayload()

    @Serializable
    data class ModelDiscovered(val modelId: String, val providerId: String, val displayName: String) : EventPayload()

    @Serializable
    data class ModelFallbackActivated(
        val agentDefinitionId: String,
        val conversationId: String?,
        val fromModelId: String,
        val toModelId: String,
        val reason: String,
    ) : EventPayload()

    @Serializable
    data class ProviderConfigured(val providerId: String, val type: String, val label: String) : EventPayload()

    @Serializable
    data class ProviderHealthChanged(val providerId: String, val status: String, val detail: String) : EventPayload()

    @Serializable
    data class ProviderRemoved(val providerId: String) : EventPayload()
}
