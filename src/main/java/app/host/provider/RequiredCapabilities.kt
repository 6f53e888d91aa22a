/*
 * Flags for the model features a request needs; streaming defaults on.
 */
package app.host.provider

data class RequiredCapabilities(
    val vision: Boolean = false,
    val streaming: Boolean = true,
    val toolCall: Boolean = false,
)
