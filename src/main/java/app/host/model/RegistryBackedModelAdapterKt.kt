package app.host.model

import app.shared.contracts.http.ProviderType
import app.shared.domain.ModelProvider

internal fun ProviderType.toDomainProvider(): ModelProvider =
    when (this) {
        ProviderType.AZURE_AI_FOUNDRY -> ModelProvider.AZURE_AI_FOUNDRY
        ProviderType.OPENAI_COMPATIBLE -> ModelProvider.OPENAI_COMPATIBLE
        ProviderType.ANTHROPIC -> ModelProvider.ANTHROPIC
        ProviderType.XAI -> ModelProvider.XAI
        ProviderType.OLLAMA,
        ProviderType.DEVELOPMENT,
        ProviderType.ON_DEVICE -> ModelProvider.OLLAMA
    }
