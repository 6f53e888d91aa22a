/*
 * Stores model assignments at application, agent, conversation and instruction scope, and resolves
 * which model applies by walking those scopes from most to least specific. Writes run in one
 * transaction through `set` and `clearApplicationDefault`, which replay or reject repeated
 * idempotency keys via the `idempotency` table. Both write paths first call
 * `backfillLegacyReplays`, so every assignment row has a replay record before a key is checked.
 * Agent-level writes also copy the chosen model into `agent_definition`, and for the primary level
 * into `agent_model`. Reads use single connections and take the newest matching row.
 */
package app.host.persistence

import app.shared.contracts.http.ModelAssignmentDto
import app.shared.contracts.http.ModelAssignmentLevel
import java.sql.Connection
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Resolves the most specific active model assignment. */
class ModelAssignmentRepository(private val db: Database) {

    /**
     * `encodeDefaults` keeps every fingerprint field in the encoded string, and
     * `ignoreUnknownKeys` lets stored results that carry extra fields still decode.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /** Sets an assignment atomically, including legacy agent-row columns and replay metadata. */
    fun set(
        idempotencyKey: String,
        level: ModelAssignmentLevel,
        modelId: String,
        agentDefinitionId: String?,
        conversationId: String?,
        instructionId: String? = null,
        modelAdmissionFailure: (String) -> String? = ModelAssignmentRepositorySetClosure,
    ): ModelAssignmentSetResult = db.transaction { c ->
        backfillLegacyReplays(c)
        // The fingerprint is the JSON text of all request fields, so a replay matches only when
        // level, model and all three scope ids are identical.
        val fingerprint =
            json.encodeToString(
                ModelAssignmentRequestFingerprint.serializer(),
                ModelAssignmentRequestFingerprint(
                    level,
                    modelId,
                    agentDefinitionId,
                    conversationId,
                    instructionId,
                )
            )
        // The prefix keeps these keys apart from the `model-assignment-clear:` keys written by
        // `clearApplicationDefault`.
        val replayKey = "model-assignment:$idempotencyKey"

        c.prepareStatement("SELECT result FROM idempotency WHERE key = ?").use { statement ->
            statement.setString(1, replayKey)
            statement.executeQuery().use { rows ->
                if (rows.next()) {
                    // A stored key with the same fingerprint returns the original assignment
                    // flagged as replayed, and a different fingerprint is a conflict; nothing
                    // further is written in either case.
                    return@transaction if (
                        json.decodeFromString(StoredModelAssignmentResult.serializer(), rows.getString("result"))
                            .requestFingerprint == fingerprint
                    ) {
                        ModelAssignmentSetResult.Ok(
                            json.decodeFromString(StoredModelAssignmentResult.serializer(), rows.getString("result"))
                                .assignment,
                            replayed = true,
                        )
                    } else {
                        ModelAssignmentSetResult.IdempotencyConflict
                    }
                }
            }
        }

        // The model must exist before admission is checked, so an unknown id yields `UnknownModel`
        // and is never passed to `modelAdmissionFailure`.
        val model =
            c.prepareStatement("SELECT display_name, execution_location FROM model_definition WHERE id = ?").use { statement ->
                statement.setString(1, modelId)
                statement.executeQuery().use { rows ->
                    if (rows.next()) {
                        AssignmentModelMetadata(
                            displayName = rows.getString("display_name"),
                            isLocal = rows.getString("execution_location") == "LOCAL",
                        )
                    } else {
                        // This null leaves the `use` blocks and reaches the elvis below, which
                        // ends the transaction with `UnknownModel`.
                        return@use null
                    }
                }
            }
                ?: return@transaction ModelAssignmentSetResult.UnknownModel(modelId)
        // A non-null message from the admission callback rejects the request with that message.
        modelAdmissionFailure(modelId)?.let { return@transaction ModelAssignmentSetResult.UnavailableModel(modelId, it) }

        // A key already used as an assignment id is refused as a conflict even without a matching
        // replay record.
        c.prepareStatement("SELECT 1 FROM model_assignment WHERE id = ?").use { statement ->
            statement.setString(1, idempotencyKey)
            statement.executeQuery().use { rows ->
                if (rows.next()) return@transaction ModelAssignmentSetResult.IdempotencyConflict
            }
        }
        // Deleting the row at the same level and scope before inserting keeps at most one row per
        // scope; `IS` rather than `=` makes NULL scope columns compare equal to a null argument.
        // For example, a second `AGENT_PRIMARY` for agent `a1` replaces the first.
        c.prepareStatement(
            """DELETE FROM model_assignment
 WHERE level = ?
   AND agent_definition_id IS ?
   AND conversation_id IS ?
   AND instruction_id IS ?"""
        ).use { statement ->
            statement.setString(1, level.name)
            statement.setString(2, agentDefinitionId)
            statement.setString(3, conversationId)
            statement.setString(4, instructionId)
            statement.executeUpdate()
        }
        // One timestamp is shared by the assignment row, the agent snapshot and the returned DTO,
        // so they carry the same time.
        val now = Clock.System.now()
        c.prepareStatement(
            """INSERT INTO model_assignment(id, level, agent_definition_id, conversation_id, instruction_id, model_id, created_at)
VALUES(?,?,?,?,?,?,?)"""
        ).use { statement ->
            statement.setString(1, idempotencyKey)
            statement.setString(2, level.name)
            statement.setString(3, agentDefinitionId)
            statement.setString(4, conversationId)
            statement.setString(5, instructionId)
            statement.setString(6, modelId)
            statement.setString(7, now.toString())
            statement.executeUpdate()
        }

        // Only the three agent levels with a non-null agent id touch the agent tables;
        // instruction, conversation and application-default assignments are stored only here.
        if (agentDefinitionId != null && level.isAgentLevel()) {
            c.persistAgentSnapshot(level, agentDefinitionId, modelId, model, now.toString())
        }

        val assignment =
            ModelAssignmentDto(
                id = idempotencyKey,
                level = level,
                agentDefinitionId = agentDefinitionId,
                conversationId = conversationId,
                instructionId = instructionId,
                modelId = modelId,
                updatedAt = now,
            )
        // A plain insert is used here because the lookup at the start of this transaction found no
        // row for this key.
        persistReplay(c, replayKey, fingerprint, assignment)
        ModelAssignmentSetResult.Ok(assignment, replayed = false)
    }

    /** Instruction → conversation → agent-primary → application-default. */
    fun resolveForAgent(
        agentDefinitionId: String,
        conversationId: String? = null,
        instructionId: String? = null,
    ): String? {
        // Each level returns on its first hit, so the instruction override wins over everything
        // else. The instruction and conversation lookups filter only by their own id, not by the
        // agent.
        if (instructionId != null) find(ModelAssignmentLevel.INSTRUCTION_OVERRIDE, instructionId = instructionId)?.let { return it.modelId }
        if (conversationId != null) find(ModelAssignmentLevel.CONVERSATION_OVERRIDE, conversationId = conversationId)?.let { return it.modelId }
        // Example: instruction `i1` has no row and conversation `c1` has one, so the
        // conversation's model is returned and the agent and default rows are never queried.
        find(ModelAssignmentLevel.AGENT_PRIMARY, agentDefinitionId = agentDefinitionId)?.let { return it.modelId }
        return find(ModelAssignmentLevel.APPLICATION_DEFAULT)?.modelId
    }

    /** Resolves operator-configured model hierarchy without injecting the application default. */
    fun resolveExplicitForAgent(
        agentDefinitionId: String,
        conversationId: String? = null,
        instructionId: String? = null,
    ): String? {
        // Same order as `resolveForAgent` without the final application-default step, so null
        // means nothing was set at any of these three levels.
        if (instructionId != null) find(ModelAssignmentLevel.INSTRUCTION_OVERRIDE, instructionId = instructionId)?.let { return it.modelId }
        if (conversationId != null) find(ModelAssignmentLevel.CONVERSATION_OVERRIDE, conversationId = conversationId)?.let { return it.modelId }
        return find(ModelAssignmentLevel.AGENT_PRIMARY, agentDefinitionId = agentDefinitionId)?.modelId
    }

    /**
     * Fallback and offline models are looked up on their own and are not part of either resolution
     * chain.
     */
    fun agentFallbackModel(agentDefinitionId: String): String? =
        find(ModelAssignmentLevel.AGENT_FALLBACK, agentDefinitionId = agentDefinitionId)?.modelId

    fun agentOfflineModel(agentDefinitionId: String): String? =
        find(ModelAssignmentLevel.AGENT_OFFLINE, agentDefinitionId = agentDefinitionId)?.modelId

    fun applicationDefault(): String? = find(ModelAssignmentLevel.APPLICATION_DEFAULT)?.modelId

    /** Clears the application default once per idempotency key; returns false if the key was already used. */
    fun clearApplicationDefault(idempotencyKey: String): Boolean =
        db.transaction { connection ->
            backfillLegacyReplays(connection)
            // A separate key prefix means a clear key never collides with a `set` key of the same
            // text.
            val key = "model-assignment-clear:$idempotencyKey"
            connection.prepareStatement("SELECT 1 FROM idempotency WHERE key = ?").use { statement ->
                statement.setString(1, key)
                // A reused key returns false before anything is deleted, so each key clears at
                // most once.
                statement.executeQuery().use { rows -> if (rows.next()) return@transaction false }
            }
            // Only the unscoped default row is deleted, matching the filter `find` uses for this
            // level.
            connection.prepareStatement(
                """DELETE FROM model_assignment WHERE level = 'APPLICATION_DEFAULT'
               AND agent_definition_id IS NULL AND conversation_id IS NULL AND instruction_id IS NULL"""
            ).use { statement -> statement.executeUpdate() }
            connection.prepareStatement(
                "INSERT INTO idempotency(key,result,created_at) VALUES(?,?,?)"
            ).use { statement ->
                statement.setString(
                    1,
                    key,
                )
                // Unlike `set`, the stored result is a fixed marker and not a fingerprint, so a
                // reused clear key is never compared, only refused.
                statement.setString(2, """{"operation":"clear-application-default","modelId":null}""")
                statement.setString(3, Clock.System.now().toString())
                statement.executeUpdate()
            }
            true
        }

    /**
     * Matches any level that has this agent id, oldest first, with `rowid` breaking ties on equal
     * timestamps.
     */
    fun listForAgent(agentDefinitionId: String): List<ModelAssignmentDto> =
        db.withConnection { connection ->
            connection.prepareStatement(
                "SELECT * FROM model_assignment WHERE agent_definition_id = ? ORDER BY created_at, rowid"
            ).use { statement ->
                statement.setString(1, agentDefinitionId)
                statement.executeQuery().use { rows ->
                    val out = mutableListOf<ModelAssignmentDto>()
                    while (rows.next()) out.add(mapAssignment(rows))
                    out
                }
            }
        }

    fun isModelAssigned(modelId: String): Boolean =
        db.withConnection { connection ->
            connection.prepareStatement(
                "SELECT 1 FROM model_assignment WHERE model_id = ? LIMIT 1"
            ).use { statement ->
                statement.setString(1, modelId)
                // True as soon as any row at any level refers to the model.
                statement.executeQuery().use { rows -> rows.next() }
            }
        }

    fun removeForProvider(modelIds: Set<String>) {
        db.withConnection { connection ->
            if (modelIds.isEmpty()) return@withConnection
            // One placeholder per id, bound in the set's iteration order below; for example three
            // ids give `?,?,?`.
            val placeholders = modelIds.joinToString(",") { "?" }
            connection.prepareStatement(
                "DELETE FROM model_assignment WHERE model_id IN ($placeholders)"
            ).use { statement ->
                modelIds.forEachIndexed { index, modelId -> statement.setString(index + 1, modelId) }
                statement.executeUpdate()
            }
        }
    }

    /**
     * Removes every row at this level for the agent; the copies in `agent_definition` and
     * `agent_model` are left as they are.
     */
    fun removeAgentLevel(level: ModelAssignmentLevel, agentDefinitionId: String) {
        db.withConnection { connection ->
            connection.prepareStatement(
                "DELETE FROM model_assignment WHERE level = ? AND agent_definition_id = ?"
            ).use { statement ->
                statement.setString(1, level.name)
                statement.setString(2, agentDefinitionId)
                statement.executeUpdate()
            }
        }
    }

    private fun find(
        level: ModelAssignmentLevel,
        agentDefinitionId: String? = null,
        conversationId: String? = null,
        instructionId: String? = null,
    ): ModelAssignmentDto? = db.withConnection { connection ->
        val sql = buildString {
            append("SELECT * FROM model_assignment WHERE level = ?")
            // The application default is only ever an unscoped row.
            if (level == ModelAssignmentLevel.APPLICATION_DEFAULT) {
                // A default row is only found when all three scope columns are NULL, as `set`
                // writes it with no ids.
                append(" AND agent_definition_id IS NULL AND conversation_id IS NULL AND instruction_id IS NULL")
            }
            if (agentDefinitionId != null) append(" AND agent_definition_id = ?")
            if (conversationId != null) append(" AND conversation_id = ?")
            if (instructionId != null) append(" AND instruction_id = ?")
            // Newest row wins, and `rowid` orders rows written with the same timestamp.
            append(" ORDER BY created_at DESC, rowid DESC LIMIT 1")
        }
        connection.prepareStatement(sql).use { statement ->
            var index = 1
            statement.setString(index++, level.name)
            if (agentDefinitionId != null) statement.setString(index++, agentDefinitionId)
            if (conversationId != null) statement.setString(index++, conversationId)
            if (instructionId != null) statement.setString(index++, instructionId)
            statement.executeQuery().use { rows -> if (rows.next()) mapAssignment(rows) else null }
        }
    }

    /**
     * `valueOf` and `Instant.parse` throw on a level name or timestamp that this code did not
     * write.
     */
    private fun mapAssignment(rows: ResultSet): ModelAssignmentDto =
        ModelAssignmentDto(
            id = rows.getString("id"),
            level = ModelAssignmentLevel.valueOf(rows.getString("level")),
            agentDefinitionId = rows.getString("agent_definition_id"),
            conversationId = rows.getString("conversation_id"),
            instructionId = rows.getString("instruction_id"),
            modelId = rows.getString("model_id"),
            updatedAt = Instant.parse(rows.getString("created_at")),
        )

    /**
     * Mirrors an agent-level assignment into `agent_definition` and, for the primary level, into
     * the priority-0 `agent_model` row.
     */
    private fun Connection.persistAgentSnapshot(
        level: ModelAssignmentLevel,
        agentDefinitionId: String,
        modelId: String,
        model: AssignmentModelMetadata,
        now: String,
    ) {
        // `changed` is the count of updated agent rows; it is 0 when the agent does not exist or
        // the level has no agent column.
        val changed = when (level) {
            // Each update bumps `revision`, so every agent-level `set` moves the agent's revision
            // forward by one.
            ModelAssignmentLevel.AGENT_PRIMARY -> prepareStatement(
                "UPDATE agent_definition SET default_model_id = ?, is_local = ?, updated_at = ?, revision = revision + 1 WHERE id = ?"
            ).use { statement ->
                statement.setString(1, modelId)
                statement.setInt(2, if (model.isLocal) 1 else 0)
                statement.setString(3, now)
                statement.setString(4, agentDefinitionId)
                statement.executeUpdate()
            }
            ModelAssignmentLevel.AGENT_FALLBACK ->
                updateAgentModelColumn(this, "fallback_model_id", agentDefinitionId, modelId, now)
            ModelAssignmentLevel.AGENT_OFFLINE ->
                updateAgentModelColumn(this, "offline_model_id", agentDefinitionId, modelId, now)
            else -> 0
        }
        // The `agent_model` row is rewritten only when an agent row was actually updated, so a
        // missing agent gets no orphan row.
        if (level == ModelAssignmentLevel.AGENT_PRIMARY && changed != 0) {
            // All priority-0 rows for the agent go first, because the insert below always uses the
            // same fixed id.
            prepareStatement("DELETE FROM agent_model WHERE agent_definition_id = ? AND priority = 0").use { statement ->
                statement.setString(1, agentDefinitionId)
                statement.executeUpdate()
            }
            prepareStatement(
                "INSERT INTO agent_model(id, agent_definition_id, model_id, model_name, priority, is_local, created_at) VALUES(?,?,?,?,0,?,?)"
            ).use { statement ->
                statement.setString(1, "am-$agentDefinitionId-primary")
                statement.setString(2, agentDefinitionId)
                statement.setString(3, modelId)
                statement.setString(4, model.displayName)
                statement.setInt(5, if (model.isLocal) 1 else 0)
                statement.setString(6, now)
                statement.executeUpdate()
            }
        }
    }

    /**
     * `column` is placed into the SQL text directly, and the callers above pass only the two fixed
     * column names.
     */
    private fun updateAgentModelColumn(
        connection: Connection,
        column: String,
        agentDefinitionId: String,
        modelId: String,
        updatedAt: String,
    ): Int = connection.prepareStatement(
        "UPDATE agent_definition SET $column = ?, updated_at = ?, revision = revision + 1 WHERE id = ?"
    ).use { statement ->
        statement.setString(1, modelId)
        statement.setString(2, updatedAt)
        statement.setString(3, agentDefinitionId)
        statement.executeUpdate()
    }

    /**
     * Stores the fingerprint together with the assignment, so a later replay can both check the
     * request and return its result.
     */
    private fun persistReplay(
        connection: Connection,
        key: String,
        fingerprint: String,
        assignment: ModelAssignmentDto,
        ignoreDuplicate: Boolean = false,
    ) {
        // `INSERT OR IGNORE` is used only by the backfill, where a record may already exist; the
        // `set` path wants a duplicate to fail.
        val sql =
            if (ignoreDuplicate) "INSERT OR IGNORE INTO idempotency(key, result, created_at) VALUES(?,?,?)"
            else "INSERT INTO idempotency(key, result, created_at) VALUES(?,?,?)"
        connection.prepareStatement(sql).use { statement ->
            statement.setString(1, key)
            statement.setString(
                2,
                json.encodeToString(
                    StoredModelAssignmentResult.serializer(),
                    StoredModelAssignmentResult(fingerprint, assignment),
                ),
            )
            statement.setString(3, Clock.System.now().toString())
            statement.executeUpdate()
        }
    }

    /**
     * Gives every assignment row that lacks a replay record one built from its own columns, so
     * retrying a request with that row's id as key replays it rather than conflicting.
     */
    internal fun backfillLegacyReplays(connection: Connection) {
        // The anti-join keeps rows with no `idempotency` entry under `model-assignment:` plus the
        // row id.
        val legacyAssignments =
            connection.prepareStatement(
                """SELECT ma.*
  FROM model_assignment ma
  LEFT JOIN idempotency i ON i.key = 'model-assignment:' || ma.id
 WHERE i.key IS NULL"""
            ).use { statement ->
                statement.executeQuery().use { rows ->
                    buildList {
                        while (rows.next()) add(mapAssignment(rows))
                    }
                }
            }
        for (assignment in legacyAssignments) {
            // The fingerprint is rebuilt exactly as `set` builds it, so a retry with the same
            // fields matches it.
            val fingerprint =
                json.encodeToString(
                    ModelAssignmentRequestFingerprint.serializer(),
                    ModelAssignmentRequestFingerprint(
                        assignment.level,
                        assignment.modelId,
                        assignment.agentDefinitionId,
                        assignment.conversationId,
                        assignment.instructionId,
                    )
                )
            persistReplay(connection, "model-assignment:${assignment.id}", fingerprint, assignment, ignoreDuplicate = true)
        }
    }

    /**
     * These three levels are the only ones with `agent_definition` columns in
     * `persistAgentSnapshot`.
     */
    private fun ModelAssignmentLevel.isAgentLevel() =
        this == ModelAssignmentLevel.AGENT_PRIMARY ||
            this == ModelAssignmentLevel.AGENT_FALLBACK ||
            this == ModelAssignmentLevel.AGENT_OFFLINE

    /**
     * Taken from `model_definition` by `set` before any write and passed to
     * `persistAgentSnapshot`.
     */
    private data class AssignmentModelMetadata(
        val displayName: String,
        val isLocal: Boolean,
    )

    /**
     * Field order and names determine the encoded text, and the replay check compares that text
     * exactly.
     */
    @Serializable
    private data class ModelAssignmentRequestFingerprint(
        val level: ModelAssignmentLevel,
        val modelId: String,
        val agentDefinitionId: String?,
        val conversationId: String?,
        val instructionId: String?,
    )

    /**
     * The shape of the `result` column for `model-assignment:` keys.
     */
    @Serializable
    private data class StoredModelAssignmentResult(
        val requestFingerprint: String,
        val assignment: ModelAssignmentDto,
    )
}
