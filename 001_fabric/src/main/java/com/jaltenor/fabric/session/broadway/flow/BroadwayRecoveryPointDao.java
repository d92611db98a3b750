/*
 * Stores, loads and deletes Broadway recovery points in the broadway_recovery_point table of the
 * cdbms keyspace. The constructor prepares three statements, which back write, read and delete.
 * write binds the entity fields plus the ttl twice and stores the data string as GZIP-compressed
 * UTF-8 bytes; read reverses this through parse and decompress. BroadwayRecoveryPoint is the row
 * value passed between this DAO, the flow builder and the recovery listener.
 */
package com.jaltenor.fabric.session.broadway.flow;

import com.jaltenor.cdbms.DriverProperties;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.compression.Compression;
import com.jaltenor.internalDb.daoInterface.BaseDao;
import com.jaltenor.internalDb.daoInterface.DaoBoundedStatement;
import com.jaltenor.internalDb.daoInterface.DaoPreparedStatement;
import com.jaltenor.internalDb.daoInterface.DaoSettings;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BroadwayRecoveryPointDao extends BaseDao {
    /**
     * The bind order is id, first_execution, last_execution, tries, maxtries, row_ttl, data, then
     * the TTL; write must supply its values in exactly this order.
     */
    private static final String INSERT_QUERY =
            Query.format("BroadwayRecoveryPointDao.INSERT_UPDATE_QUERY", "insert into %s.%s (id, first_execution, last_execution, tries, maxtries, row_ttl, data) values (?,?,?,?,?,?,?) using ttl ?", DriverProperties.getInstance().getCdbmsKeyspace(), "broadway_recovery_point");
    /**
     * With limit 1, read sees at most one row per id.
     */
    private static final String SELECT_QUERY = String.format("select * from %s.%s where id=? limit 1", DriverProperties.getInstance().getCdbmsKeyspace(), "broadway_recovery_point");
    private static final String DELETE_QUERY = String.format("delete from %s.%s where id=?", DriverProperties.getInstance().getCdbmsKeyspace(), "broadway_recovery_point");

    private final DaoPreparedStatement<DaoBoundedStatement> insertStmt;
    private final DaoPreparedStatement<DaoBoundedStatement> selectStmt;
    private final DaoPreparedStatement<DaoBoundedStatement> deleteStmt;

    /**
     * Package-private; each statement is prepared once per DAO instance and reused on every call.
     */
    BroadwayRecoveryPointDao() {
        insertStmt = prepare(INSERT_QUERY);
        selectStmt = prepare(SELECT_QUERY);
        deleteStmt = prepare(DELETE_QUERY);
    }

    public void write(BroadwayRecoveryPoint entity, int ttl) throws IOException {
        // ttl appears twice: the first fills row_ttl so that read can return it, and the last
        // binds the USING TTL clause, so the row expires after ttl seconds.
        List<Object> list = Stream.of(entity.id, entity.firstExecution, entity.lastExecution, entity.tries, entity.maxTries,
                ttl, compress(entity.data), ttl).collect(Collectors.toList());
        executePrepared(insertStmt, list);
    }

    private byte[] compress(String data) throws IOException {
        // The GZIP stream is closed in the inner block before toByteArray runs, so its trailer
        // reaches the buffer; reading the buffer inside the inner try would give truncated output.
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            try (OutputStream outputStream = Compression.Type.GZIP.compressStream(buffer)) {
                outputStream.write(data.getBytes(StandardCharsets.UTF_8));
            }
            return buffer.toByteArray();
        }
    }

    private String decompress(byte[] data) throws IOException {
        // The inverse of compress: it reads the whole inflated stream and decodes it as UTF-8.
        return new String(Util.toByteArray(Compression.Type.GZIP.uncompressStream(new ByteArrayInputStream(data))), StandardCharsets.UTF_8);
    }

    public Optional<BroadwayRecoveryPoint> read(String id) throws IOException {
        // No row maps to Optional.empty, so callers treat a missing or expired id as having no
        // recovery point.
        Optional<InternalDbResult.InternalDbRow> first = executePrepared(selectStmt, Arrays.asList(id)).first();
        if (first.isPresent()) {
            InternalDbResult.InternalDbRow resultRow = first.get();
            return Optional.of(parse(resultRow));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Called both when a flow run ends and when the retry limit is reached.
     */
    public void delete(String id) {
        executePrepared(deleteStmt, Arrays.asList(id));
    }

    private BroadwayRecoveryPoint parse(InternalDbResult.InternalDbRow row) throws IOException {
        // Missing first or last execution times default to 0; the data column must hold bytes
        // produced by compress.
        return new BroadwayRecoveryPoint(row.getValue("id"), row.getLong("first_execution", 0L),
                row.getLong("last_execution", 0L), row.getInt("tries"), row.getInt("maxtries"),
                row.getInt("row_ttl"), decompress(row.getBytes("data", true)));
    }

    @Override
    protected DaoSettings.Key settingsKey() {
        // Selects the recovery group of DAO settings for this DAO.
        return DaoSettings.Key.RECOVERY;
    }

    /**
     * tries is the attempt number of the run that saved the point (0 for the first run), ttl is
     * the stored row_ttl value, and data is the JSON holding the session scope and the flow state.
     */
    public static class BroadwayRecoveryPoint {
        final String id;
        final long firstExecution;
        final long lastExecution;
        final int tries;
        final int maxTries;
        final int ttl;
        final String data;

        public BroadwayRecoveryPoint(String id, long firstExecution, long lastExecution, int tries, int maxTries, int ttl, String data) {
            this.id = id;
            this.firstExecution = firstExecution;
            this.lastExecution = lastExecution;
            this.tries = tries;
            this.maxTries = maxTries;
            this.ttl = ttl;
            this.data = data;
        }

        public String getId() {
            return id;
        }

        public long getFirstExecution() {
            return firstExecution;
        }

        public long getLastExecution() {
            return lastExecution;
        }

        public int getTries() {
            return tries;
        }

        public int getMaxTries() {
            return maxTries;
        }

        public int getTtl() {
            return ttl;
        }

        public String getData() {
            return data;
        }
    }
}
