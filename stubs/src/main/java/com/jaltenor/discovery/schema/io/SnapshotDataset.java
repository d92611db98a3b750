// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.io;

import java.util.Iterator;
import java.util.Map;

/**
 * A sample of the rows of one dataset, as column-name maps.
 */
public interface SnapshotDataset extends AutoCloseable {
    Iterator<Map<String, Object>> fetch();

    @Override
    void close();
}
