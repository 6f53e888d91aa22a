package app.host.provider

/** An image given as base64 data together with its MIME type. */
data class ProviderImage(
    val base64: String,
    val mimeType: String
)
