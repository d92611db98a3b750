package com.jaltenor.fabric.fabricdb;

import com.jaltenor.fabric.fabricdb.storage.Storage;

import java.util.Date;

/**
 * Restores common (reference) schemas from backups in a storage.
 */
public final class RefRestoreModule {

    private RefRestoreModule() {
    }

    /**
     * Writes the backup of {@code schema} from the storage into the folder {@code destination}.
     */
    public static DownloadMetadata download(String schema, String destination, Storage storage) {
        throw new UnsupportedOperationException("gap");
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
