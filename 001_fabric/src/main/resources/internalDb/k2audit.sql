-- The audit keyspace: one row per audited event (logins, commands, web API calls) when [auditconfig] AUDIT=ON.
CREATE TABLE IF NOT EXISTS audit (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    time INTEGER NOT NULL,
    action TEXT,
    username TEXT,
    address TEXT,
    protocol TEXT,
    session_id TEXT,
    result TEXT,
    query TEXT,
    params TEXT
);
