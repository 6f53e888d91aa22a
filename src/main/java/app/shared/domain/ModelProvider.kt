/*
 * The five provider kinds; ProviderType adds DEVELOPMENT and ON_DEVICE.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ModelProvider { OLLAMA, OPENAI_COMPATIBLE, XAI, AZURE_AI_FOUNDRY, ANTHROPIC }
