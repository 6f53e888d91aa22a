/*
 * requireBoundedDeliveryInput is given the prompt and maxOutputTokens before chatExecution
 * resolves the adapter, so if it throws, nothing is resolved or streamed.
 */
package app.host.provider

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.serialization.json.JsonObject

/** Authorises a bounded delivery call, then streams it as JSON (or [outputSchema]) output. */
internal class ModelRegistryStreamBoundedDeliveryChatClosure(
    private val timeBudgetMs: Long,
    private val registry: ModelRegistry,
    private val modelId: String,
    private val prompt: String,
    private val maxOutputTokens: Int,
    private val outputSchema: JsonObject?,
) : suspend (FlowCollector<ModelStreamEvent>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ModelStreamEvent>) {
        registry.requireBoundedDeliveryInput(modelId, prompt, maxOutputTokens)
        val execution = registry.chatExecution(modelId, prompt)
        // Throws ClassCastException if the resolved adapter is not a BoundedModelProviderAdapter.
        val adapter = execution.adapter as BoundedModelProviderAdapter
        // Passes the resolved execution's model id rather than [modelId], together with
        // timeBudgetMs and outputSchema.
        collector.emitAll(
            adapter.streamBoundedChat(execution.model.modelId, prompt, maxOutputTokens, true, timeBudgetMs, outputSchema),
        )
    }
}
