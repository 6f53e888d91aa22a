package app.host.provider

/**
 * Thrown when a provider does not implement image input for a model.
 */
class MultimodalProviderNotImplementedException(
    val providerId: String,
    val modelId: String,
) : UnsupportedOperationException("provider does not implement image input for model $modelId")
