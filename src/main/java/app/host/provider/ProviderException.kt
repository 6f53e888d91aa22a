/*
 * Unchecked error carrying a message and the failing provider's id.
 */
package app.host.provider

class ProviderException(
    val providerId: String,
    message: String,
) : RuntimeException(message)
