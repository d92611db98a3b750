package com.jaltenor.fabric.fabricdb.storage;

/**
 * Opens storages and reads blobs from them.
 */
public final class StorageUtil {

    private StorageUtil() {
    }

    /**
     * Opens the storage of schema {@code schema} configured under the name {@code storageName}.
     */
    public static Storage createStorage(String schema, String storageName) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * As {@link #createStorage(String, String)}; {@code readOnly} opens it for reading only.
     */
    public static Storage createStorage(String schema, String storageName, boolean readOnly) {
        throw new UnsupportedOperationException("gap");
    }

    public static StoredMDB loadBlob(Storage storage, String iid) {
        throw new UnsupportedOperationException("gap");
    }
}
