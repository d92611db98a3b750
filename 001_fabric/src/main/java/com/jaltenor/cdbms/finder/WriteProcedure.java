package com.jaltenor.cdbms.finder;

import com.jaltenor.fabric.common.Log;

import java.util.List;
import java.util.function.Supplier;

/**
 * Writes the finder rows of one LU that a sync produces, through the cache loader of the sync.
 */
public class WriteProcedure {
    private static final Log log = Log.a(WriteProcedure.class);
    private final String luName;

    public WriteProcedure(String luName) {
        this.luName = luName;
    }

    public String getLuName() {
        return luName;
    }

    /**
     * Queues the row of the table (by its key values) as belonging to the instance the supplier
     * gives when the load runs; a null instance skips the row.
     */
    public void write(String table, List<Object> key, Supplier<String> iid) {
        CassandraDao.getLoader().load(() -> {
            String owner = iid.get();
            if (owner == null) {
                log.warn("Finder: no instance found for {}.{} {}", luName, table, key);
            } else {
                CassandraDao.writeRow(luName, table, key, owner);
            }
        });
    }
}
