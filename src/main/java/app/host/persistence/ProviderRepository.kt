/*
 * Stores provider configurations and their model definitions in two SQL tables over JDBC,
 * converting rows to and from the shared HTTP DTOs. Enums are stored by name, booleans as 1 or 0,
 * and instants as ISO-8601 text. Each public method gets its connection from db.withConnection.
 * Upserts write a row and then read it back, so callers see what is actually stored.
 * reconcileModels builds on upsertModel, model and modelsForProvider to merge a provider's newly
 * reported model list into the stored rows and to mark models that were not reported as
 * unavailable.
 */
package app.host.persistence

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelCapabilityDto
import app.shared.contracts.http.ModelDefinitionDto
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderDto
import app.shared.contracts.http.ProviderType
import java.sql.Connection
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Every query and update goes through this Database. It is internal, so other code in the same
 * module can reach the same instance.
 */
class ProviderRepository(internal val db: Database) {

    /**
     * Inserts a provider whose health starts as 'UNAVAILABLE', with no health check or failure
     * reason. On an id conflict it overwrites only the configuration columns, so stored health,
     * created_at and revision are kept. It returns the row as read back by provider(id).
     */
    fun upsertProvider(
        id: String,
        type: ProviderType,
        label: String,
        endpoint: String?,
        executionLocation: ExecutionLocation,
        privacyClassification: PrivacyClassification,
        enabled: Boolean,
        credentialRef: String?,
        deploymentName: String?,
    ): ProviderDto = db.withConnection { c ->
        val now = Clock.System.now()
        c.prepareStatement(
            """INSERT INTO provider_config(
                id, type, label, endpoint, execution_location, privacy_classification,
                enabled, health_status, last_health_check, failure_reason, credential_ref,
                deployment_name, created_at, updated_at
            ) VALUES(?,?,?,?,?,?,?, 'UNAVAILABLE', NULL, NULL, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                type = excluded.type, label = excluded.label, endpoint = excluded.endpoint,
                execution_location = excluded.execution_location,
                privacy_classification = excluded.privacy_classification, enabled = excluded.enabled,
                credential_ref = excluded.credential_ref, deployment_name = excluded.deployment_name,
                updated_at = excluded.updated_at"""
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, type.name); ps.setString(3, label); ps.setString(4, endpoint)
            ps.setString(5, executionLocation.name); ps.setString(6, privacyClassification.name)
            ps.setInt(7, if (enabled) 1 else 0); ps.setString(8, credentialRef); ps.setString(9, deploymentName)
            // Both timestamps get the same instant, but the conflict clause copies only
            // updated_at. A re-saved provider therefore keeps its original created_at.
            ps.setString(10, now.toString()); ps.setString(11, now.toString())
            ps.executeUpdate()
        }
        // The row with this id was just written, so the lookup is expected to succeed; if it
        // returns null, !! throws NullPointerException.
        provider(id)!!
    }

    /**
     * Returns null when no row has this id; otherwise returns the first row, mapped by
     * mapProvider.
     */
    fun provider(id: String): ProviderDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM provider_config WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) rs.mapProvider() else null }
        }
    }

    /**
     * Returns all providers sorted by label. An empty table gives an empty list.
     */
    fun listProviders(): List<ProviderDto> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT * FROM provider_config ORDER BY label")
            .use { rs -> buildList { while (rs.next()) add(rs.mapProvider()) } }
    }

    /**
     * lastChecked is stored verbatim in both last_health_check and updated_at. mapProvider later
     * runs Instant.parse on those columns, so the text must be a parseable ISO-8601 instant. An
     * unknown id matches no row and is ignored.
     */
    fun updateHealth(id: String, status: HealthStatus, failureReason: String?, lastChecked: String) {
        db.withConnection { c ->
            c.prepareStatement(
                "UPDATE provider_config SET health_status = ?, failure_reason = ?, last_health_check = ?, updated_at = ? WHERE id = ?"
            ).use { ps ->
                ps.setString(1, status.name); ps.setString(2, failureReason); ps.setString(3, lastChecked)
                ps.setString(4, lastChecked); ps.setString(5, id); ps.executeUpdate()
            }
        }
    }

    /**
     * Sets enabled and always refreshes updated_at. It raises revision only when the flag actually
     * changes, and it returns nothing even when the id is unknown.
     */
    fun setProviderEnabled(id: String, enabled: Boolean) {
        db.withConnection { c ->
            c.prepareStatement(
                """UPDATE provider_config
                   SET enabled = ?,
                       revision = CASE WHEN enabled = ? THEN revision ELSE revision + 1 END,
                       updated_at = ?
                 WHERE id = ?""",
            ).use { ps ->
                ps.setInt(1, if (enabled) 1 else 0)
                // In the CASE, enabled refers to the value before the update. For example, a
                // stored 1 with a call of false gives 1 ≠ 0, so revision goes up by one; calling
                // again with false leaves revision as it is.
                ps.setInt(2, if (enabled) 1 else 0)
                ps.setString(3, Clock.System.now().toString())
                ps.setString(4, id)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns true when a row was deleted and false for an unknown id. It issues no DELETE against
     * model_definition.
     */
    fun removeProvider(id: String): Boolean = db.withConnection { c ->
        c.prepareStatement("DELETE FROM provider_config WHERE id = ?").use { ps ->
            ps.setString(1, id); ps.executeUpdate() > 0
        }
    }

    /**
     * The conflict key is (provider_id, model_id), not id. An existing row therefore keeps its id,
     * enabled flag, display-name override, created_at and revision, and the conflict update
     * overwrites only the provider-reported columns. New rows start with a NULL override.
     */
    fun upsertModel(def: ModelUpsert) {
        db.withConnection { c ->
            val now = Clock.System.now()
            c.prepareStatement(
                """INSERT INTO model_definition(
                    id, provider_id, provider_type, provider_label, model_id, display_name,
                    execution_location, privacy_classification, streaming, tool_call, vision,
                    structured_output, embedding, coding_suitable, context_capacity,
                    estimated_latency_ms, cost_metadata, enabled, available, health_status,
                    last_health_check, failure_reason, user_display_name_override,
                    created_at, updated_at
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,NULL,?,?)
                ON CONFLICT(provider_id, model_id) DO UPDATE SET
                    provider_type = excluded.provider_type, provider_label = excluded.provider_label,
                    display_name = excluded.display_name,
                    execution_location = excluded.execution_location,
                    privacy_classification = excluded.privacy_classification,
                    streaming = excluded.streaming, tool_call = excluded.tool_call, vision = excluded.vision,
                    structured_output = excluded.structured_output, embedding = excluded.embedding,
                    coding_suitable = excluded.coding_suitable, context_capacity = excluded.context_capacity,
                    estimated_latency_ms = excluded.estimated_latency_ms,
                    cost_metadata = excluded.cost_metadata, available = excluded.available,
                    health_status = excluded.health_status, last_health_check = excluded.last_health_check,
                    failure_reason = excluded.failure_reason, updated_at = excluded.updated_at"""
            ).use { ps ->
                ps.setString(1, def.id); ps.setString(2, def.providerId); ps.setString(3, def.providerType.name)
                ps.setString(4, def.providerLabel); ps.setString(5, def.modelId); ps.setString(6, def.displayName)
                ps.setString(7, def.executionLocation.name); ps.setString(8, def.privacy.name)
                ps.setInt(9, if (def.streaming) 1 else 0); ps.setInt(10, if (def.toolCall) 1 else 0)
                ps.setInt(11, if (def.vision) 1 else 0); ps.setInt(12, if (def.structuredOutput) 1 else 0)
                ps.setInt(13, if (def.embedding) 1 else 0); ps.setInt(14, if (def.codingSuitable) 1 else 0)
                // setInt and setLong take primitives, so a null value is bound with setNull
                // instead. The elvis branch runs only when the value is null, because let returns
                // a non-null Unit. mapModel restores the null using wasNull.
                def.contextCapacity?.let { ps.setInt(15, it) } ?: ps.setNull(15, java.sql.Types.INTEGER)
                def.estimatedLatencyMs?.let { ps.setLong(16, it) } ?: ps.setNull(16, java.sql.Types.BIGINT)
                ps.setString(17, def.costMetadata); ps.setInt(18, if (def.enabled) 1 else 0)
                ps.setInt(19, if (def.available) 1 else 0); ps.setString(20, def.health.name)
                // A null lastChecked is bound as SQL NULL, and mapModel then reads lastHealthCheck
                // back as null.
                ps.setString(21, def.lastChecked?.toString()); ps.setString(22, def.failureReason)
                ps.setString(23, now.toString()); ps.setString(24, now.toString())
                ps.executeUpdate()
            }
        }
    }

    /**
     * Sorts by the stored display_name, not by the user's override.
     */
    fun listModels(): List<ModelDefinitionDto> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT * FROM model_definition ORDER BY display_name")
            .use { rs -> buildList { while (rs.next()) add(rs.mapModel()) } }
    }

    /**
     * Looks a model up by its row id, not by the provider's model id, and returns null when there
     * is no such row.
     */
    fun model(id: String): ModelDefinitionDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM model_definition WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) rs.mapModel() else null }
        }
    }

    /**
     * Feeds reconcileModels with the provider's current rows; a provider with no models gives an
     * empty list.
     */
    fun modelsForProvider(providerId: String): List<ModelDefinitionDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM model_definition WHERE provider_id = ? ORDER BY display_name").use { ps ->
            ps.setString(1, providerId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.mapModel()) } }
        }
    }

    /**
     * Deletes every model row for the provider and does not report how many were removed.
     */
    fun removeModelsForProvider(providerId: String) {
        db.withConnection { c ->
            c.prepareStatement("DELETE FROM model_definition WHERE provider_id = ?").use { ps ->
                ps.setString(1, providerId); ps.executeUpdate()
            }
        }
    }

    /**
     * Runs inside transaction, which opens a transaction only when the connection is in
     * auto-commit mode. Reported models are upserted and classified as discovered or changed.
     * Stored models that were not reported are marked unavailable.
     */
    fun reconcileModels(
        providerId: String,
        definitions: List<ModelUpsert>,
        checkedAt: Instant,
    ): ModelReconciliation = transaction { connection ->
        val existing = modelsForProvider(providerId)
        // Indexes the stored rows by the provider's model id, since that is how incoming
        // definitions are matched to them.
        val existingByModelId = existing.associateBy(ModelDefinitionDto::modelId)
        val reportedModelIds = definitions.mapTo(mutableSetOf(), ModelUpsert::modelId)
        val discovered = mutableListOf<ModelDefinitionDto>()
        val changed = mutableListOf<ModelDefinitionDto>()

        definitions.forEach { definition ->
            val previous = existingByModelId[definition.modelId]
            // Keep the stored id and the user's enabled choice for models already known.
            val stableDefinition = definition.copy(
                id = previous?.id ?: definition.id,
                enabled = previous?.enabled ?: definition.enabled,
            )
            upsertModel(stableDefinition)
            // Reads the row back by the kept id. If the row is missing, requireNotNull throws
            // IllegalArgumentException with this message.
            val current = requireNotNull(model(stableDefinition.id)) {
                "model ${stableDefinition.id} disappeared during provider reconciliation"
            }
            when {
                // Membership is decided against the rows loaded before the loop. Models that
                // differ only in timestamps or health-check time count as neither discovered nor
                // changed.
                previous == null -> discovered += current
                materiallyChanged(previous, current) -> changed += current
            }
        }

        // This exact text also serves as a marker. A later refresh that still does not report the
        // model sees this reason and skips rewriting the row.
        val disappearanceReason = "Model was not reported by the provider during the latest refresh."
        existing
            .filterNot { it.modelId in reportedModelIds }
            .forEach { previous ->
                val alreadyUnavailable = !previous.available &&
                    previous.healthStatus == HealthStatus.UNAVAILABLE &&
                    previous.failureReason == disappearanceReason
                // For example, a stored available model that is missing from the refresh is set
                // unavailable and added to changed. On the next refresh that also omits it,
                // alreadyUnavailable is true, so nothing is written or reported.
                if (!alreadyUnavailable) {
                    // Writes through the connection that transaction passed in, so the update is
                    // part of the same unit as the upserts.
                    connection.prepareStatement(
                        """UPDATE model_definition
                           SET available = 0, health_status = ?, last_health_check = ?,
                               failure_reason = ?, updated_at = ?
                         WHERE id = ?""",
                    ).use { statement ->
                        statement.setString(1, HealthStatus.UNAVAILABLE.name)
                        statement.setString(2, checkedAt.toString())
                        statement.setString(3, disappearanceReason)
                        // checkedAt serves as both the health-check time and the modification time
                        // for these rows.
                        statement.setString(4, checkedAt.toString())
                        statement.setString(5, previous.id)
                        statement.executeUpdate()
                    }
                    // Reads the row back after the update, so changed holds the stored values such
                    // as available = false.
                    changed += requireNotNull(model(previous.id))
                }
            }

        // distinctBy keeps the first entry for each id. unavailableCount counts every stored model
        // that was not reported, including ones skipped above. For example, 3 stored models with 2
        // of them unreported give a count of 2 even if one was already marked.
        ModelReconciliation(
            reportedCount = definitions.size,
            discovered = discovered,
            changed = changed.distinctBy(ModelDefinitionDto::id),
            unavailableCount = existing.count { it.modelId !in reportedModelIds },
        )
    }

    /**
     * The WHERE clause matches only when the stored flag differs. A no-op call or an unknown id
     * therefore returns false and leaves revision and updated_at unchanged.
     */
    fun setModelEnabled(id: String, enabled: Boolean): Boolean =
        db.withConnection { c ->
            c.prepareStatement(
                """UPDATE model_definition
                   SET enabled = ?, revision = revision + 1, updated_at = ?
                 WHERE id = ? AND enabled <> ?""",
            ).use { ps ->
                ps.setInt(1, if (enabled) 1 else 0)
                ps.setString(2, Clock.System.now().toString())
                ps.setString(3, id)
                ps.setInt(4, if (enabled) 1 else 0)
                ps.executeUpdate() > 0
            }
        }

    /**
     * Passing null clears the override. Every call that matches the id bumps revision and
     * updated_at, even if the value is the same.
     */
    fun setDisplayNameOverride(id: String, override: String?) {
        db.withConnection { c ->
            c.prepareStatement(
                "UPDATE model_definition SET user_display_name_override = ?, revision = revision + 1, updated_at = ? WHERE id = ?"
            ).use { ps ->
                ps.setString(1, override); ps.setString(2, Clock.System.now().toString()); ps.setString(3, id)
                ps.executeUpdate()
            }
        }
    }

    /**
     * valueOf throws IllegalArgumentException on any stored enum name the DTO enums do not define.
     * Any enabled value other than 1 reads as false.
     */
    private fun ResultSet.mapProvider(): ProviderDto = ProviderDto(
        id = getString("id"), type = ProviderType.valueOf(getString("type")),
        label = getString("label"), endpoint = getString("endpoint"),
        executionLocation = ExecutionLocation.valueOf(getString("execution_location")),
        privacyClassification = PrivacyClassification.valueOf(getString("privacy_classification")),
        enabled = getInt("enabled") == 1,
        healthStatus = HealthStatus.valueOf(getString("health_status")),
        lastHealthCheck = getString("last_health_check")?.let { Instant.parse(it) },
        failureReason = getString("failure_reason"), credentialRef = getString("credential_ref"),
        deploymentName = getString("deployment_name"),
        createdAt = Instant.parse(getString("created_at")),
        updatedAt = Instant.parse(getString("updated_at")),
        revision = getLong("revision"),
    )

    /**
     * getInt and getLong return 0 for SQL NULL, so wasNull, checked right after each getter, turns
     * that into null. Moving another getter between them would test the wrong column.
     */
    private fun ResultSet.mapModel(): ModelDefinitionDto = ModelDefinitionDto(
        id = getString("id"), providerId = getString("provider_id"),
        providerType = ProviderType.valueOf(getString("provider_type")),
        providerLabel = getString("provider_label"), modelId = getString("model_id"),
        displayName = getString("display_name"),
        executionLocation = ExecutionLocation.valueOf(getString("execution_location")),
        privacyClassification = PrivacyClassification.valueOf(getString("privacy_classification")),
        capabilities = ModelCapabilityDto(
            streaming = getInt("streaming") == 1,
            toolCall = getInt("tool_call") == 1,
            vision = getInt("vision") == 1,
            structuredOutput = getInt("structured_output") == 1,
            embedding = getInt("embedding") == 1,
            codingSuitable = getInt("coding_suitable") == 1,
        ),
        contextCapacity = getInt("context_capacity").takeIf { !wasNull() },
        estimatedLatencyMs = getLong("estimated_latency_ms").takeIf { !wasNull() },
        costMetadata = getString("cost_metadata"),
        enabled = getInt("enabled") == 1, available = getInt("available") == 1,
        healthStatus = HealthStatus.valueOf(getString("health_status")),
        lastHealthCheck = getString("last_health_check")?.let { Instant.parse(it) },
        failureReason = getString("failure_reason"),
        userDisplayNameOverride = getString("user_display_name_override"),
        createdAt = Instant.parse(getString("created_at")),
        updatedAt = Instant.parse(getString("updated_at")),
        revision = getLong("revision"),
    )

    // Opens a transaction only when the connection is not already inside one.
    private fun <T> transaction(block: (Connection) -> T): T =
        db.withConnection { connection ->
            if (connection.autoCommit) db.transaction(block) else block(connection)
        }

    /**
     * Compares the provider-reported fields, with capabilities compared through equals. It ignores
     * id, enabled, the display-name override, lastHealthCheck, timestamps and revision, so a
     * refresh that only moves the check time is not reported as a change.
     */
    private fun materiallyChanged(
        previous: ModelDefinitionDto,
        current: ModelDefinitionDto,
    ): Boolean = previous.providerType != current.providerType ||
        previous.providerLabel != current.providerLabel ||
        previous.displayName != current.displayName ||
        previous.executionLocation != current.executionLocation ||
        previous.privacyClassification != current.privacyClassification ||
        previous.capabilities != current.capabilities ||
        previous.contextCapacity != current.contextCapacity ||
        previous.estimatedLatencyMs != current.estimatedLatencyMs ||
        previous.costMetadata != current.costMetadata ||
        previous.available != current.available ||
        previous.healthStatus != current.healthStatus ||
        previous.failureReason != current.failureReason
}
