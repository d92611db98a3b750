// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph.neo4j.repo;

import com.jaltenor.discovery.StatusRecord;
import com.jaltenor.discovery.graph.neo4j.model.SchemaVersion;
import com.jaltenor.discovery.schema.model.DataPlatform;
import org.neo4j.driver.Record;

import java.util.List;

/**
 * Access to the catalog graph database.
 */
public interface GraphDbRepo extends AutoCloseable {

    /**
     * The latest version of the graph.
     */
    long getVersion();

    List<SchemaVersion> getVersions();

    List<DataPlatform> getAllDataPlatforms(long version);

    /**
     * The reference cycles among the datasets of the schema.
     */
    Object findCycles(String dataPlatformId, String schemaId, int version);

    /**
     * The page rank of the datasets of the schema: records with "name" and "score".
     */
    List<Record> getPageRank(String dataPlatformId, String schemaId, long version);

    /**
     * Deletes every version of the graph.
     */
    void cleanDatabase();

    /**
     * The progress records that the crawler job of jobUid wrote.
     */
    List<StatusRecord> readDiscoveryStatus(String jobUid);

    @Override
    void close();
}
