// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph.neo4j.model;

import java.time.LocalDateTime;

/**
 * One version of the catalog graph: its number and when it was created.
 */
public class SchemaVersion {
    private final long version;
    private final LocalDateTime date;

    public SchemaVersion(long version, LocalDateTime date) {
        this.version = version;
        this.date = date;
    }

    public long getVersion() {
        return version;
    }

    public LocalDateTime getDate() {
        return date;
    }
}
