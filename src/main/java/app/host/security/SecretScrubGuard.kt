/*
 * requireClear throws IllegalArgumentException if any pattern is found anywhere in the text, and
 * returns normally otherwise.
 */
package app.host.security

/** Refuses text that carries a credential before it can reach a model provider. */
object SecretScrubGuard {
    /**
     * containsMatchIn searches rather than matching the whole text, so a key embedded in a longer
     * message still trips the guard.
     */
    private val credentialPatterns = listOf(
        Regex("""\b(?:sk|xai|sk-ant|sk-proj)-[A-Za-z0-9_\-]{16,}"""),
        Regex("""\bAKIA[0-9A-Z]{16}\b"""),
        Regex("""\bgh[pousr]_[A-Za-z0-9]{30,}"""),
        Regex("""-----BEGIN [A-Z ]*PRIVATE KEY-----"""),
        Regex("""(?i)\bbearer\s+[A-Za-z0-9._~+/\-]{20,}=*"""),
        Regex("""(?i)\b(?:api[_-]?key|secret|password|token)\s*[:=]\s*\S{8,}"""),
    )

    fun requireClear(text: String) {
        require(credentialPatterns.none { it.containsMatchIn(text) }) {
            "text appears to contain a credential; remove it before sending it to a model"
        }
    }
}
