package com.jaltenor.fabric.fabricdb;

import com.jaltenor.fabric.fabricdb.storage.Storage;
import com.jaltenor.fabric.fabricdb.storage.StorageUtil;
import com.jaltenor.fabric.fabricdb.storage.StoredMDB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * Restores common (reference) schemas from backups in a storage.
 */
public final class RefRestoreModule {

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
