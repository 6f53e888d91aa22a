@file:JvmName("ModelProviderFactoryKt")

package app.host.provider

import io.ktor.client.HttpClient
import kotlinx.coroutines.job

fun developmentModelProvidersAllowed(
    channel: String? = System.getenv("COLTER_KEYCHAIN_CHANNEL"),
    explicitlyRequested: Boolean = System.getenv("COLTER_DEV_MODEL").equals("true", ignoreCase = true),
    hostedMode: Boolean = System.getenv("COLTER_HOSTED_MODE").equals("true", ignoreCase = true),
): Boolean = explicitlyRequested && !hostedMode &&
    (channel.isNullOrBlank() || channel.trim().equals("dev", ignoreCase = true))

/** Derives a client that does not follow redirects and is closed together with the shared client. */
fun officialCloudTransportClient(sharedHttpClient: HttpClient): HttpClient {
    val client = sharedHttpClient.config { followRedirects = false }
    sharedHttpClient.coroutineContext.job.invokeOnCompletion {
        client.close()
    }
    return client
}
