/*
 * Keeps JSON-serialized data changes in the _k2_mdf_queue table of the schema named by luName. It
 * reads them back ordered by curr and then pos, decoded into DataChangeMessage, and it can empty
 * the table. Each public method fills the schema into an SQL template and runs it through a
 * private helper, which logs the SQL and rethrows on SQLException. The public methods catch every
 * exception and only log it, so callers never see a failure. getSortedDataChange signals failure
 * by returning null.
 */
package com.jaltenor.fabric.session.sync.local;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.mdbf.event.DataChangeMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MdbFinderSyncDao implements MdbFinderSyncDaoInterface {
    private static Log log = Log.a(MdbFinderSyncDao.class);
    final String sorting_queue = "_k2_iidf_queue";

    /**
     * The schema is inserted with String.format rather than bound as a parameter, so luName must
     * be a usable schema identifier.
     */
    static final String IIDFQueueSelect = "select data_change from %s._k2_mdf_queue order by curr, pos";
    static final String IIDFQueueInsert = "insert into %s._k2_mdf_queue (data_change, curr, pos, table_id) values (?,?,?,?)";
    static final String IIDFQueueDelete = "delete from %s._k2_mdf_queue";


    @Override
    public void addQueueElement(Connection connection, String luName, String jsonDC, long curr, String pos, String tableId) {
        try {
            String sql = String.format(IIDFQueueInsert, luName);
            // The values bind in the same order as the insert's column list: data_change, curr,
            // pos, table_id.
            runSqlInsert(connection, sql, new Object[]{
                    jsonDC,
                    curr,
                    pos,
                    tableId
            });
        } catch (Exception e) {
            log.error("Failed to add iidfQueue element", e);
        }
    }

    @Override
    public List<DataChangeMessage> getSortedDataChange(Connection connection, String luName) {
        try {
            List<DataChangeMessage> results = new ArrayList<>();
            String sql = String.format(IIDFQueueSelect, luName);
            try (ResultSet res = runSqlSelect(connection, sql, new Object[]{})) {
                while (res.next()) {
                    // Each row is decoded from its JSON text. An empty table yields an empty list,
                    // not null.
                    results.add(DataChangeMessage.fromJson(res.getString("data_change")));
                }
                return results;
            }
        } catch (Exception e) {
            log.error("Failed to insert to iidfQueue", e);
            // Any failure, including a bad JSON row partway through, discards the rows already
            // read and returns null.
            return null;
        }
    }

    @Override
    public void deleteSortingTable(Connection connection, String luName){

        String sql = String.format(IIDFQueueDelete, luName);
        try {
            // The delete has no WHERE clause, so it removes every queued row for this schema.
            runSqlDelete(connection, sql);
        } catch (Exception e) {
            log.error("Failed to delete iidfQueue", e);
        }
    }

    private void runSqlInsert(Connection connection, String sql, Object[] vals) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            int i = 1;
            for (Object o : vals) {
                // JDBC parameter indexes start at 1, so the counter begins at 1.
                stmt.setObject(i++, o);
            }
            stmt.execute();
        } catch (SQLException e) {
            log.warn("runSql with error::" + sql);
            throw e;
        }
    }

    private ResultSet runSqlSelect(Connection connection, String sql, Object[] vals) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            int i = 1;
            for (Object o : vals) {
                stmt.setObject(i++, o);
            }
            return stmt.executeQuery();
        } catch (SQLException e) {
            log.warn("runSql with error::" + sql);
            throw e;
        }
    }

    private void runSqlDelete(Connection connection, String sql) throws SQLException{
        try(PreparedStatement stmt = connection.prepareStatement(sql)){
            stmt.execute();
        } catch (SQLException e) {
            log.warn("runSql with error::" + sql);
            throw e;
        }

    }
}
