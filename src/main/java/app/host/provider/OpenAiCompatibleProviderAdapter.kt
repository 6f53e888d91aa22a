package app.host.provider

import java.net.URI
import java.net.URISyntaxException

/**
 * Canonical xAI endpoint. `xai` is fixed to `https://api.x.ai`; an absent
 * endpoint defaults to it. Any other endpoint (anything but an https URL on
 * `api.x.ai` with the default port, a path of ``, `/`, `/v1` or `/v1/`, and no
 * userinfo, query or fragment, or a malformed one) yields null.
 */
fun canonicalXaiEndpoint(endpoint: String?): String? =
    if (endpoint == null) {
        "https://api.x.ai"
    } else {
        val uri = try {
            URI(endpoint.trim())
        } catch (_: URISyntaxException) {
            null
        }
        val canonical = uri?.takeIf {
            it.scheme.equals("https", ignoreCase = true) &&
                it.host.equals("api.x.ai", ignoreCase = true) &&
                it.port in setOf(-1, 443) &&
                it.rawPath in setOf("", "/", "/v1", "/v1/") &&
                it.rawUserInfo == null &&
                it.rawQuery == null &&
                it.rawFragment == null
        }
        canonical?.let { "https://api.x.ai" }
    }
