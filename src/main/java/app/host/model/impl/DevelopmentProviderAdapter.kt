/*
 * Implements a provider adapter that needs no network. It reports itself online, lists one fixed
 * model, and streams an echo of the prompt token by token. The capability lookup reuses
 * listModels, so that single model entry drives both.
 */
package app.host.model.impl

import app.host.provider.DiscoveredModel
import app.host.provider.HealthResult
import app.host.provider.ModelProviderAdapter
import app.host.provider.ProviderConfig
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.yield

/**
 * Deterministic, dependency-free development provider. It echoes the prompt back as
 * space-separated tokens.
 */
class DevelopmentProviderAdapter(private val config: ProviderConfig) : ModelProviderAdapter {
    override val providerId = config.id
    override val type = ProviderType.DEVELOPMENT
    override val executionLocation = ExecutionLocation.LOCAL
    override val privacyClassification = PrivacyClassification.LOCAL_ONLY

    private val modelId = "dev-model"
    private val modelName = "dev-model"

    override suspend fun checkHealth(): HealthResult =
        HealthResult(HealthStatus.ONLINE, "development provider online", 1L)

    override suspend fun listModels(): List<DiscoveredModel> =
        listOf(DiscoveredModel(modelId, modelName, ModelCapabilityDto(true, false, true, false, false, false)))

    override fun streamChat(modelId: String, prompt: String): Flow<String> = flow {
        // Only the first 80 characters of the prompt are echoed.
        val echo = "[dev] acknowledged: ${prompt.take(80)}"
        // A leading space is put back on every token after the first, so the emitted chunks join
        // back into the echo text. For example, "hi there" yields "[dev]", " acknowledged:", " hi"
        // and " there".
        for ((index, token) in echo.split(" ").withIndex()) {
            // Suspends between tokens so other coroutines can run and cancellation is noticed
            // mid-stream.
            yield()
            emit(if (index == 0) token else " $token")
        }
    }

    override suspend fun supportsVision(modelId: String): Boolean = true

    /**
     * An unknown model id falls back to a default ModelCapabilityDto instead of failing.
     */
    override suspend fun capabilities(modelId: String): ModelCapabilityDto =
        listModels().firstOrNull { it.modelId == modelId }?.capabilities ?: ModelCapabilityDto()
}
