package com.jaltenor.cdbms.dao;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.fabric.fabricdb.storage.Storage;
import com.jaltenor.fabric.fabricdb.storage.StorageUtil;

import java.io.File;
import java.util.Locale;

/**
 * Access to the per-instance records of the LU types. An instance's record is its stored micro-DB,
 * kept in the storage the LU type is configured with.
 */
public class LuInstanceDao {
    public static LuInstanceDao instance = new LuInstanceDao();

    /**
     * The version of the last sync of an instance, 0 or less when it was never synced.
     */
    public long getInstanceVersion(String luName, String iid) {
        LUType luType = LUTypeFactoryImpl.getInstance().getTypeByName(luName);
        if ("none".equalsIgnoreCase(luType.storage == null ? null : luType.storage.trim())) {
            return 0;
        }
        String schema = luName.toLowerCase(Locale.ROOT);
        File file = StorageUtil.file(schema, luType.storage);
        if (!file.isFile()) {
            return 0;
        }
        try (Storage storage = StorageUtil.createStorage(schema, luType.storage, true)) {
            return storage.version(iid);
        }
    }
}
