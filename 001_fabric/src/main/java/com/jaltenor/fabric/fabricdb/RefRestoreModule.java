package com.jaltenor.fabric.fabricdb;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.fabricdb.metadata.SchemaDDL;
import com.jaltenor.fabric.fabricdb.storage.Storage;
import com.jaltenor.fabric.fabricdb.storage.StorageUtil;
import com.jaltenor.fabric.fabricdb.storage.StoredMDB;
import com.jaltenor.fabric.session.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Restores common (reference) schemas from backups in a storage (REF_BACKUP writes them to the storage
 * {@code [fabricdb] COMMONS_BACKUP_DEFAULT_STORAGE} names, under "k2_ref").
 */
public final class RefRestoreModule {

    private static final Log log = Log.a(RefRestoreModule.class);
    /** The storage the common schemas' backups are kept in, under each schema's name. */
    private static final String REF = "k2_ref";
    private static final String BACKUP = "_k2_backup";

    private RefRestoreModule() {
    }

    /**
     * Writes the backup of {@code schema} from the storage into the folder {@code destination}, as the SQLite
     * file {@code <schema>.db}.
     */
    public static DownloadMetadata download(String schema, String destination, Storage storage) {
        StoredMDB mdb = StorageUtil.loadBlob(storage, schema);
        File file = new File(destination, StorageUtil.fileName(schema) + ".db");
        try (InputStream in = mdb.buffer()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
        return new DownloadMetadata(new Date(mdb.version()), (int) mdb.schemaHash());
    }

    /**
     * At start (when the reference LU is deployed): restores the common table from its schema's backup if the
     * table was never synced on this node (no row in the schema's _k2_read_pos) and backups are on. True if it
     * restored the table.
     */
    public static boolean restoreIfNeverSynced(String schema, String table) {
        if (FabricDBConfig.DEFAULT().commonsBackupStorage().equalsIgnoreCase("none")) {
            return false;
        }
        try (FabricDBConnection c = Fabric.getFabricDbConnection()) {
            Object synced = JdbcUtil.queryField(c, "SELECT count(*) FROM " + SchemaDDL.quote(schema) + ".\"_k2_read_pos\" WHERE table_name = ?", table.toUpperCase());
            return synced instanceof Number n && n.longValue() == 0 && restore(c, schema, table);
        } catch (SQLException e) {
            log.error("Failed to restore the common table {}.{} from its backup", schema, table, e);
            return false;
        }
    }

    /**
     * Replaces the common table's rows, and its rows in the schema's _k2_main_info, _k2_objects_info and
     * _k2_read_pos, with those of the schema's latest backup (columns both have). False when there is no
     * backup of the schema or it has no such table.
     */
    public static boolean restore(Connection c, String schema, String table) throws SQLException {
        String storageName = FabricDBConfig.DEFAULT().commonsBackupStorage();
        if (storageName.equalsIgnoreCase("none") || !StorageUtil.file(REF, storageName).isFile()) {
            return false;
        }
        File dir = Util.rte(() -> Files.createTempDirectory("k2_ref_restore").toFile());
        try {
            DownloadMetadata md;
            try (Storage storage = StorageUtil.createStorage(REF, storageName, true)) {
                if (storage.version(schema) == 0) {
                    return false;
                }
                md = download(schema, dir.getPath(), storage);
            }
            File file = new File(dir, StorageUtil.fileName(schema) + ".db");
            JdbcUtil.execute(c, "ATTACH DATABASE ? AS " + BACKUP, file.getPath());
            try {
                if (columns(c, BACKUP, table).isEmpty()) {
                    return false;
                }
                boolean autoCommit = c.getAutoCommit();
                c.setAutoCommit(false);
                try {
                    String key = table.toUpperCase();
                    copy(c, schema, table, null, null);
                    copy(c, schema, "_k2_main_info", "lu_name", key);
                    copy(c, schema, "_k2_objects_info", "table_name", key);
                    copy(c, schema, "_k2_read_pos", "table_name", key);
                    c.commit();
                } catch (SQLException | RuntimeException e) {
                    c.rollback();
                    throw e;
                } finally {
                    c.setAutoCommit(autoCommit);
                }
            } finally {
                JdbcUtil.execute(c, "DETACH DATABASE " + BACKUP);
            }
            log.info("Common table {}.{} restored from the backup of {}", schema, table, md.backupDate);
            return true;
        } finally {
            Util.safeExecution(() -> FileUtils.deleteDirectory(dir));
        }
    }

    /**
     * Replaces the rows of the table (those whose keyColumn is key, when given) with the backup's.
     */
    private static void copy(Connection c, String schema, String table, String keyColumn, String key) throws SQLException {
        List<String> backup = columns(c, BACKUP, table);
        List<String> cols = columns(c, SchemaDDL.quote(schema), table).stream().filter(backup::contains).toList();
        if (cols.isEmpty()) {
            return;
        }
        String where = keyColumn == null ? "" : " WHERE " + SchemaDDL.quote(keyColumn) + " = ?";
        Object[] params = keyColumn == null ? new Object[0] : new Object[]{key};
        String list = String.join(", ", cols.stream().map(SchemaDDL::quote).toList());
        JdbcUtil.execute(c, "DELETE FROM " + SchemaDDL.quote(schema) + "." + SchemaDDL.quote(table) + where, params);
        JdbcUtil.execute(c, "INSERT INTO " + SchemaDDL.quote(schema) + "." + SchemaDDL.quote(table) + " (" + list + ") SELECT " + list + " FROM "
                + BACKUP + "." + SchemaDDL.quote(table) + where, params);
    }

    private static List<String> columns(Connection c, String schema, String table) throws SQLException {
        List<String> cols = new ArrayList<>();
        JdbcUtil.query(c, "SELECT name FROM pragma_table_info(?, ?)", table, schema.replace("\"", "")).each(rs -> cols.add(rs.getString(1)));
        return cols;
    }

    /**
     * When the downloaded backup was taken and the hash of its schema.
     */
    public static class DownloadMetadata {
        public final Date backupDate;
        public final int schemaHash;

        public DownloadMetadata(Date backupDate, int schemaHash) {
            this.backupDate = backupDate;
            this.schemaHash = schemaHash;
        }
    }
}
