-- The server's own keyspace. List columns hold a JSON array of text.

-- The nodes of the cluster: each node registers itself ALIVE at start.
CREATE TABLE IF NOT EXISTS nodes (
    node_id TEXT PRIMARY KEY,
    dc TEXT,
    effective_ip TEXT,
    ips TEXT NOT NULL DEFAULT '[]',
    logical_ids TEXT NOT NULL DEFAULT '[]',
    status TEXT NOT NULL,
    heartbeat_time INTEGER
);

-- The deployed versions of each LU type: its jar and project zip, and the versions of the last deploys up to
-- it that asked for a sync and that changed the schema (0 for none).
CREATE TABLE IF NOT EXISTS lut_versions (
    lu_name TEXT NOT NULL,
    version INTEGER NOT NULL,
    jar BLOB,
    zip BLOB,
    sync_time INTEGER NOT NULL DEFAULT 0,
    schema_time INTEGER NOT NULL DEFAULT 0,
    ws_methods TEXT,
    PRIMARY KEY (lu_name, version)
);

-- The job scheduler: one row per job, keyed by (type, name, uid). arguments holds a JSON object of text,
-- times are epoch milliseconds (0 = not yet), error_msg is '' or a JSON object with an ISO local "time".
CREATE TABLE IF NOT EXISTS jobs (
    type TEXT NOT NULL,
    name TEXT NOT NULL,
    uid TEXT NOT NULL,
    arguments TEXT NOT NULL DEFAULT '{}',
    affinity TEXT NOT NULL DEFAULT '',
    execution_interval TEXT,
    status TEXT NOT NULL,
    creation_time INTEGER NOT NULL DEFAULT 0,
    start_time INTEGER NOT NULL DEFAULT 0,
    end_time INTEGER NOT NULL DEFAULT 0,
    archived INTEGER NOT NULL DEFAULT 0,
    worker_id TEXT,
    tries INTEGER NOT NULL DEFAULT 0,
    error_msg TEXT NOT NULL DEFAULT '',
    output TEXT,
    PRIMARY KEY (type, name, uid)
);

-- Cluster-wide settings (GlobalSettingsDao): the current value per (name, scope, key), and every change
-- by version (epoch milliseconds) with the user and node that made it, a deletion being a row with deleted = 1.
CREATE TABLE IF NOT EXISTS global_settings (
    name TEXT NOT NULL,
    scope TEXT NOT NULL,
    key TEXT NOT NULL,
    value TEXT,
    version INTEGER NOT NULL,
    PRIMARY KEY (name, scope, key)
);

CREATE TABLE IF NOT EXISTS global_settings_history (
    name TEXT NOT NULL,
    scope TEXT NOT NULL,
    key TEXT NOT NULL,
    version INTEGER NOT NULL,
    user TEXT,
    node TEXT,
    value TEXT,
    deleted INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (name, scope, key, version)
);

-- Broadway flow recovery points (session/broadway/flow): the state of a recoverable flow run by recovery id;
-- data is GZIP text, times are epoch milliseconds, expires_at (epoch seconds) is the time the row's ttl ends.
CREATE TABLE IF NOT EXISTS broadway_recovery_point (
    id TEXT PRIMARY KEY,
    first_execution INTEGER,
    last_execution INTEGER,
    tries INTEGER,
    maxtries INTEGER,
    row_ttl INTEGER,
    data BLOB,
    expires_at INTEGER
);

-- The deployed environments file (DEPLOY ENVIRONMENTS, InterfacesManager): one row, the XML with its
-- passwords encrypted, who deployed it and when (epoch milliseconds).
CREATE TABLE IF NOT EXISTS environments (
    id INTEGER PRIMARY KEY CHECK (id = 1),
    xml TEXT NOT NULL,
    user TEXT,
    update_time INTEGER
);

-- Partitioned delta (cdbms/finder/PartitionedDeltaService): the pending source updates of proactive LU instances in
-- arrival order (delta_offset), with the IID range (part) the instance falls in, when it came (epoch milliseconds)
-- and the change as JSON (a DataChangeMessage).
CREATE TABLE IF NOT EXISTS partitioned_delta (
    delta_offset INTEGER PRIMARY KEY AUTOINCREMENT,
    lu TEXT NOT NULL,
    iid TEXT NOT NULL,
    part INTEGER NOT NULL,
    update_time INTEGER NOT NULL,
    message TEXT NOT NULL
);

-- Partitioned delta: the failed syncs of an instance that has pending updates (cdbms/finder/PartitionedDeltaService).
CREATE TABLE IF NOT EXISTS partitioned_delta_retries (
    lu TEXT NOT NULL,
    iid TEXT NOT NULL,
    retries INTEGER NOT NULL,
    PRIMARY KEY (lu, iid)
);

-- Instance finder (cdbms/finder): which instance each source row read by a finder sync belongs to (row_key is the
-- row's key values as a JSON array), written by the finder's loader; update_time in epoch milliseconds.
CREATE TABLE IF NOT EXISTS iidf_rows (
    lu TEXT NOT NULL,
    table_name TEXT NOT NULL,
    row_key TEXT NOT NULL,
    iid TEXT NOT NULL,
    update_time INTEGER NOT NULL,
    PRIMARY KEY (lu, table_name, row_key)
);

-- Instance finder: instances a finder-enabled LU must not sync for the first time (cdbms/finder/refactor/IidFinderUtils).
CREATE TABLE IF NOT EXISTS iidf_blacklist (
    lu TEXT NOT NULL,
    iid TEXT NOT NULL,
    PRIMARY KEY (lu, iid)
);
