-- The batch-process keyspace. args and extra_stats hold JSON, times are epoch milliseconds.

-- One row per batch process, total_entities is -1 until its entity list is generated.
CREATE TABLE IF NOT EXISTS batchprocess_list (
    bid TEXT PRIMARY KEY,
    command TEXT,
    creation_time INTEGER NOT NULL,
    lu_name TEXT,
    status TEXT NOT NULL,
    owner TEXT,
    args TEXT NOT NULL DEFAULT '{}',
    start_time INTEGER,
    end_time INTEGER,
    total_entities INTEGER NOT NULL DEFAULT -1,
    error TEXT,
    extra_stats TEXT
);

-- One row per entity of a batch: an empty status means not handled yet.
CREATE TABLE IF NOT EXISTS batchprocess_entities (
    bid TEXT NOT NULL,
    entityid TEXT NOT NULL,
    seq INTEGER NOT NULL,
    status TEXT NOT NULL DEFAULT '',
    start_time INTEGER,
    end_time INTEGER,
    error TEXT,
    results TEXT,
    nodeid TEXT,
    PRIMARY KEY (bid, entityid)
);
