/*
 * Carries one server-sent event: its optional event name and its data lines joined by newlines.
 */
package app.host.provider

internal data class ProviderSseEvent(
    val name: String?,
    val data: String
)
