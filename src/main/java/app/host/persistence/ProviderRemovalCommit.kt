/*
 * Holds a provider removal response, its storage key and optional credential reference.
 */
package app.host.persistence

import app.shared.contracts.http.RemoveProviderResponse

data class ProviderRemovalCommit(
    val storageKey: String,
    val response: RemoveProviderResponse,
    val credentialRef: String?,
)
