// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.io;

import com.jaltenor.discovery.schema.model.DataPlatform;
import com.jaltenor.discovery.schema.utils.SampleSize;

import java.util.Map;

/**
 * What the crawler reads from a data platform: its metadata model and samples of its datasets.
 */
public interface IoMetadata extends AutoCloseable {
    DataPlatform getDataPlatform();

    SnapshotDataset snapshotDataset(String schema, String table, SampleSize sampleSize, Map<String, Object> params);

    @Override
    void close();
}
