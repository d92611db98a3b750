package com.jaltenor.fabric.session.sync.local;

import com.jaltenor.mdbf.event.DataChangeMessage;

import java.sql.Connection;
import java.util.List;

/**
 * Storage for the data-change queue, one table per schema. Rows are read back in curr, pos order.
 * The implementation in this package logs failures rather than throwing them.
 */
public interface MdbFinderSyncDaoInterface {

    /**
     * Insert new data change from data streams into database
     */
    void addQueueElement(Connection connection, String luName, String jsonDC, long curr, String pos, String tableId);

    /**
     * Retrieves data changes from the queue table, sorted by the "curr" and "pos" columns.
     *
     * @param connection The database connection to use for the query.
     * @param luName The schema holding the queue table.
     *
     * @return A sorted list of DataChangeMessage objects retrieved from the queue table.
     */
    List<DataChangeMessage> getSortedDataChange(Connection connection, String luName);

    /**
     * Deletes all data from the queue table in the given schema.
     * @param connection the connection to the database.
     * @param luName the schema holding the queue table.
     */
    void deleteSortingTable(Connection connection, String luName);

}
