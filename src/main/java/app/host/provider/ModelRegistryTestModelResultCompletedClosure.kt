/*
 * Fills preview from registry.streamChat under three bounds: at most MAX_TEST_PREVIEW_CHUNKS
 * chunks, no chunk taken once preview reaches MAX_TEST_PREVIEW_LENGTH, and each append cut to the
 * room left. With a limit of 10 and 7 characters held, a 5-character chunk adds 3.
 */
package app.host.provider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.takeWhile

/** Collects the model's reply to a test prompt into [preview], within the preview limits. */
internal class ModelRegistryTestModelResultCompletedClosure(
    private val registry: ModelRegistry,
    private val id: String,
    private val prompt: String,
    private val preview: StringBuilder,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        registry.streamChat(id, prompt)
            .take(ModelRegistry.MAX_TEST_PREVIEW_CHUNKS)
            .takeWhile { preview.length < ModelRegistry.MAX_TEST_PREVIEW_LENGTH }
            .collect { preview.append(it.take(ModelRegistry.MAX_TEST_PREVIEW_LENGTH - preview.length)) }
    }
}
