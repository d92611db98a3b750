// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph.neo4j.repo;

import com.jaltenor.discovery.StatusRecord;
import com.jaltenor.discovery.graph.neo4j.model.SchemaVersion;
import com.jaltenor.discovery.schema.model.DataPlatform;
import org.neo4j.driver.Record;

import java.net.UnknownHostException;
import java.util.List;

/**
 * The graph database access over a Neo4j server.
 */
public class Neo4jRepo implements GraphDbRepo {

    /**
     * Connects with initialize set.
     */
    public Neo4jRepo() throws UnknownHostException {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Connects to the configured Neo4j server; initialize also prepares the database for the
     * catalog.
     */
    public Neo4jRepo(boolean initialize) throws UnknownHostException {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public long getVersion() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public List<SchemaVersion> getVersions() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public List<DataPlatform> getAllDataPlatforms(long version) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public Object findCycles(String dataPlatformId, String schemaId, int version) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public List<Record> getPageRank(String dataPlatformId, String schemaId, long version) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void cleanDatabase() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public List<StatusRecord> readDiscoveryStatus(String jobUid) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("gap");
    }
}
