package app.host.model.ssrf

import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException

/**
 * SSRF guard for cloud/self-hosted provider endpoints:
 * endpoint schemes are restricted to http/https, the host must
 * resolve and is checked against private/loopback/link-local ranges (unless [allowPrivate]), and DNS resolution is
 * required before use.
 */
object SsrfGuard {
    sealed class Result {
        data object Allowed : Result()
        data class Rejected(val reason: String) : Result()
    }

    fun validate(endpoint: String, allowPrivate: Boolean): Result {
        val uri = try { URI(endpoint) } catch (_: URISyntaxException) {
            return Result.Rejected("endpoint is not a valid URI")
        }

        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            return Result.Rejected("scheme '$scheme' is not allowed; only http/https are permitted")
        }

        // URI leaves host null when the authority is not a plain server name, so such endpoints
        // are rejected here.
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return Result.Rejected("endpoint is missing a host")
        if (host.startsWith("/") || host.contains("\u0000")) {
            return Result.Rejected("host is not a valid network address")
        }

        // Resolve before use; do not trust an unresolved host.
        val addrs = try {
            InetAddress.getAllByName(host)
        } catch (_: UnknownHostException) {
            return Result.Rejected("endpoint host '$host' could not be resolved; DNS resolution is required before use")
        }

        // Every resolved address must pass; one private address among several public ones rejects
        // the whole endpoint.
        for (addr in addrs) {
            val isLoopback = addr.isLoopbackAddress || addr.isAnyLocalAddress
            val isPrivate = addr.isSiteLocalAddress || addr.isLinkLocalAddress ||
                (addr is Inet6Address && (addr.address[0].toInt() and 0xfe) == 0xfc)
            if ((isLoopback || isPrivate) && !allowPrivate) {
                return Result.Rejected(
                    "endpoint resolves to a private/loopback address ($addr); not permitted for a cloud provider",
                )
            }
        }
        return Result.Allowed
    }
}
