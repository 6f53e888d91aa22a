/*
 * Immutable record of one model provider's configuration, compared by value as a data class;
 * endpoint, credentialRef and deploymentName may be null.
 */
package app.host.provider

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType

data class ProviderConfig(
    val id: String,
    val type: ProviderType,
    val label: String,
    val endpoint: String?,
    val executionLocation: ExecutionLocation,
    val privacyClassification: PrivacyClassification,
    val enabled: Boolean,
    val credentialRef: String?,
    val deploymentName: String?,
)
