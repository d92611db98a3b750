package com.jaltenor.fabric.fabricdb.one;

import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.fabricdb.IFabricDB;
import com.jaltenor.fabric.fabricdb.cache.CacheLocationType;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.fabricdb.metadata.Schema;

/**
 * The "DB-one" engine: all instances of a schema live in one shared database.
 */
public class FabricDbOne implements IFabricDB {

    @Override
    public FabricDBConnection connection() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public Delta setSchema(Schema schema, CacheLocationType type) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void setStorageConfig(String schemaName, String storage) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void removeSchema(String schemaName) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void drop(String schemaName) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("gap");
    }
}
