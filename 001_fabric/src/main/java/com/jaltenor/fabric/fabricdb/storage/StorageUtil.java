package com.jaltenor.fabric.fabricdb.storage;

import com.jaltenor.fabric.common.Util;

import java.io.File;

/**
 * Opens storages and reads blobs from them. A storage named {@code name} keeps the instances of schema
 * {@code schema} in {@code <root>/storage/<name>/<schema in lower case>.db}; an empty name means "default" and "none"
 * stores nothing. The root is the micro-DB engine's folder.
 */
public final class StorageUtil {
    public static final String DEFAULT = "default";
    private static volatile File root;

    private StorageUtil() {
    }

    /**
     * Sets the folder the storages are kept under (the engine's folder).
     */
    public static void root(File folder) {
        root = folder;
    }

    /**
     * Opens the storage of schema {@code schema} configured under the name {@code storageName}.
     */
    public static Storage createStorage(String schema, String storageName) {
        return createStorage(schema, storageName, false);
    }

    /**
     * As {@link #createStorage(String, String)}; {@code readOnly} opens it for reading only.
     */
    public static Storage createStorage(String schema, String storageName, boolean readOnly) {
        return new LocalStorage(file(schema, storageName), readOnly);
    }

    /**
     * The file of the storage of {@code schema} named {@code storageName}.
     */
    public static File file(String schema, String storageName) {
        String name = Util.isEmpty(storageName) ? DEFAULT : storageName.trim();
        if (name.equalsIgnoreCase("none")) {
            throw new IllegalArgumentException("Storage 'none' stores nothing (schema " + schema + ")");
        }
        if (root == null) {
            throw new IllegalStateException("The micro-DB engine is not started");
        }
        return new File(new File(new File(root, "storage"), fileName(name)), fileName(schema.toLowerCase()) + ".db");
    }

    /**
     * The stored instance; throws if none is stored.
     */
    public static StoredMDB loadBlob(Storage storage, String iid) {
        StoredMDB mdb = storage.load(iid);
        if (mdb == null) {
            throw new IllegalArgumentException("Instance " + iid + " is not stored");
        }
        return mdb;
    }

    /**
     * A name as a file name: letters, digits, '_', '-' and '.' are kept (a leading '.' is not), every other
     * character becomes '%' and its hex code.
     */
    public static String fileName(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) && c < 128 || c == '_' || c == '-' || (c == '.' && i > 0)) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
