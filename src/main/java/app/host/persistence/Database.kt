package app.host.persistence

import java.sql.Connection
import java.sql.DriverManager
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * One SQLite connection for the host's catalogue. Calls made inside another call on the same thread
 * share the connection, so a repository may call another inside its own transaction.
 */
class Database(path: String) {
    private val lock = ReentrantLock()
    private val connection: Connection = DriverManager.getConnection("jdbc:sqlite:$path")

    init {
        val schema = requireNotNull(javaClass.getResource("schema.sql")) { "schema.sql is missing" }.readText()
        connection.createStatement().use { statement ->
            schema.split(';').filter { it.isNotBlank() }.forEach { statement.executeUpdate(it) }
        }
    }

    fun <T> withConnection(block: (Connection) -> T): T = lock.withLock { block(connection) }

    /** Runs [block] in a transaction; a nested call joins the transaction already open. */
    fun <T> transaction(block: (Connection) -> T): T = withConnection { c ->
        if (!c.autoCommit) return@withConnection block(c)
        c.autoCommit = false
        try {
            block(c).also { c.commit() }
        } catch (error: Throwable) {
            c.rollback()
            throw error
        } finally {
            c.autoCommit = true
        }
    }
}
