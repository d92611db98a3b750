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

-- The deployed versions of each LU type: its jar and project zip and how it was deployed.
CREATE TABLE IF NOT EXISTS lut_versions (
    lu_name TEXT NOT NULL,
    version INTEGER NOT NULL,
    jar BLOB,
    zip BLOB,
    require_sync INTEGER NOT NULL DEFAULT 0,
    schema_changed INTEGER NOT NULL DEFAULT 0,
    ws_methods TEXT,
    PRIMARY KEY (lu_name, version)
);
