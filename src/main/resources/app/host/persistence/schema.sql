CREATE TABLE IF NOT EXISTS provider_config (
    id TEXT PRIMARY KEY,
    type TEXT NOT NULL,
    label TEXT NOT NULL,
    endpoint TEXT,
    execution_location TEXT NOT NULL,
    privacy_classification TEXT NOT NULL,
    enabled INTEGER NOT NULL,
    health_status TEXT NOT NULL,
    last_health_check TEXT,
    failure_reason TEXT,
    credential_ref TEXT,
    deployment_name TEXT,
    created_at TEXT NOT NULL,
    updated_at TEXT NOT NULL,
    revision INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS model_definition (
    id TEXT PRIMARY KEY,
    provider_id TEXT NOT NULL,
    provider_type TEXT NOT NULL,
    provider_label TEXT NOT NULL,
    model_id TEXT NOT NULL,
    display_name TEXT NOT NULL,
    execution_location TEXT NOT NULL,
    privacy_classification TEXT NOT NULL,
    streaming INTEGER NOT NULL,
    tool_call INTEGER NOT NULL,
    vision INTEGER NOT NULL,
    structured_output INTEGER NOT NULL,
    embedding INTEGER NOT NULL,
    coding_suitable INTEGER NOT NULL,
    context_capacity INTEGER,
    estimated_latency_ms INTEGER,
    cost_metadata TEXT,
    enabled INTEGER NOT NULL,
    available INTEGER NOT NULL,
    health_status TEXT NOT NULL,
    last_health_check TEXT,
    failure_reason TEXT,
    user_display_name_override TEXT,
    created_at TEXT NOT NULL,
    updated_at TEXT NOT NULL,
    revision INTEGER NOT NULL DEFAULT 1,
    UNIQUE (provider_id, model_id)
);

CREATE TABLE IF NOT EXISTS model_assignment (
    id TEXT PRIMARY KEY,
    level TEXT NOT NULL,
    agent_definition_id TEXT,
    conversation_id TEXT,
    instruction_id TEXT,
    model_id TEXT NOT NULL,
    created_at TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS idempotency (
    key TEXT PRIMARY KEY,
    result TEXT NOT NULL,
    created_at TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS provider_management_action (
    "key" TEXT PRIMARY KEY,
    result TEXT NOT NULL,
    created_at TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS provider_management_action_migration (
    singleton_id INTEGER PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS agent_definition (
    id TEXT PRIMARY KEY,
    default_model_id TEXT,
    fallback_model_id TEXT,
    offline_model_id TEXT,
    is_local INTEGER NOT NULL DEFAULT 0,
    updated_at TEXT,
    revision INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS agent_model (
    id TEXT PRIMARY KEY,
    agent_definition_id TEXT NOT NULL,
    model_id TEXT NOT NULL,
    model_name TEXT NOT NULL,
    priority INTEGER NOT NULL,
    is_local INTEGER NOT NULL,
    created_at TEXT NOT NULL
);
