/*
 * Immutable pair of a storage key and a credential reference; equality compares both strings.
 */
package app.host.persistence

data class PendingProviderCredentialRemoval(
    val storageKey: String,
    val credentialRef: String,
)
