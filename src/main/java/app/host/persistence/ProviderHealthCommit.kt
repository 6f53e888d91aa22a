/*
 * Wraps a single changed flag in an immutable value with data-class equality and copy.
 */
package app.host.persistence

data class ProviderHealthCommit(
    val changed: Boolean,
)
