/*
 * Singleton function from String that ignores its argument and always returns null.
 */
package app.host.persistence

internal object ModelAssignmentRepositorySetClosure : (String) -> Nothing? {
    override fun invoke(
        it: String,
    ): Nothing? = null
}
