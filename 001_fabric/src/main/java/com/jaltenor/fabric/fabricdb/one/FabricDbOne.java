package com.jaltenor.fabric.fabricdb.one;

import com.jaltenor.fabric.fabricdb.SqliteFabricDB;

import java.io.File;
import java.sql.SQLException;

/**
 * The "DB-one" engine: all instances of a schema live in one shared database, kept, stored and locked as the
 * single instance {@link #ALL}; attaching any instance id attaches that database.
 */
public class FabricDbOne extends SqliteFabricDB {
    public static final String ALL = "__k2_all";

    public FabricDbOne(File folder) throws SQLException {
        super(folder);
    }

    public FabricDbOne(File folder, long lockTimeoutMs) throws SQLException {
        super(folder, lockTimeoutMs);
    }

    @Override
    protected String instanceKey(String iid) {
        return ALL;
    }
}
