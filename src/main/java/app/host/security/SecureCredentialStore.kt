package app.host.security

/** The host application's keychain; the caller hands it in. */
fun interface SecureCredentialStore {
    fun retrieve(credentialRef: String): String?
}

class SecureCredentialStoreException(message: String) : RuntimeException(message)
