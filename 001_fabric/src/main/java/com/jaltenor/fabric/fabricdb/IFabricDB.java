package com.jaltenor.fabric.fabricdb;

import com.jaltenor.fabric.fabricdb.cache.CacheLocationType;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.fabricdb.metadata.Schema;

/**
 * The micro-DB engine: the deployed schemas and a factory of connections that attach instances.
 */
public interface IFabricDB {

    FabricDBConnection connection();

    Delta setSchema(Schema schema, CacheLocationType type);

    void setStorageConfig(String schemaName, String storage);

    void removeSchema(String schemaName);

    void drop(String schemaName);

    void close();

    /**
     * The database the engine keeps instances in.
     */
    enum Engine {
        sqlite, postgresql
    }
}
