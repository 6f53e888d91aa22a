@file:JvmName("ModelProviderAdapterKt")

package app.host.provider

import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

fun Flow<ModelStreamEvent>.textDeltas(): Flow<String> =
    filterIsInstance<ModelStreamEvent.Text>().map { it.delta }

/** A stable digest of [parts] for idempotency keys and request fingerprints; part boundaries stay unambiguous. */
fun actionFingerprint(vararg parts: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    parts.forEach { part ->
        val bytes = part.toByteArray(Charsets.UTF_8)
        digest.update("${bytes.size}:".toByteArray(Charsets.UTF_8))
        digest.update(bytes)
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
