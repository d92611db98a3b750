-- The security keyspace. Set columns (roles, security_profiles, permissions) hold a JSON array of text.

-- Users of the server's own authenticator (FabricAuthenticator): the salted password hash.
CREATE TABLE IF NOT EXISTS authenticator_users (
    name TEXT PRIMARY KEY,
    password_hash TEXT NOT NULL
);

-- Users known to the security tables and the roles they hold.
CREATE TABLE IF NOT EXISTS users (
    name TEXT PRIMARY KEY,
    roles TEXT NOT NULL DEFAULT '[]'
);

CREATE TABLE IF NOT EXISTS roles (
    name TEXT PRIMARY KEY,
    description TEXT,
    security_profiles TEXT NOT NULL DEFAULT '[]'
);

-- Per role and method (an action in its stored form, e.g. '%READ%', or a web-service name): the
-- resources granted ('*', 'LU', 'LU.iid', 'LU WHERE condition').
CREATE TABLE IF NOT EXISTS permissions (
    role TEXT NOT NULL,
    method TEXT NOT NULL,
    permissions TEXT NOT NULL DEFAULT '[]',
    PRIMARY KEY (role, method)
);

-- API tokens, keyed by the hash of the token (tok), with the token encrypted in enc_tok. The row of the
-- user INTERNAL holds the server's internal token and, in secret_key, the hashed internal secret.
CREATE TABLE IF NOT EXISTS credentials (
    tok TEXT PRIMARY KEY,
    enc_tok TEXT NOT NULL,
    user TEXT,
    is_secured INTEGER NOT NULL DEFAULT 0,
    secret_key TEXT,
    roles TEXT NOT NULL DEFAULT '[]'
);

-- Server keys created at first start (e.g. 'jwt', the session-token signing key), encrypted.
CREATE TABLE IF NOT EXISTS keys (
    name TEXT PRIMARY KEY,
    value TEXT NOT NULL
);

-- Master keys (ACTIVATE KEY): the key encrypted as its store type keeps it, and which one is active.
CREATE TABLE IF NOT EXISTS master_keys (
    name TEXT PRIMARY KEY,
    generator_type TEXT NOT NULL,
    store_type TEXT NOT NULL,
    key_value TEXT NOT NULL,
    args TEXT,
    created_by TEXT,
    remote_ip TEXT,
    version TEXT,
    created_time INTEGER,
    active INTEGER NOT NULL DEFAULT 0
);
