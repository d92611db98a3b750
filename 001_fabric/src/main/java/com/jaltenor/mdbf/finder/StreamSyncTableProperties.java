package com.jaltenor.mdbf.finder;

import com.jaltenor.cdbms.config.LuTablesMap;
import com.jaltenor.cdbms.config.TableProperties;
import com.jaltenor.cdbms.finder.TableProperty;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.debug.MdbFinderService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stream-sync table configuration of the deployed LUs: the finder table configuration
 * ({@link TableProperties}) of each LU.
 */
public class StreamSyncTableProperties {
    private static final StreamSyncTableProperties INSTANCE = new StreamSyncTableProperties();

    private StreamSyncTableProperties() {
    }

    public static StreamSyncTableProperties getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets the tables of that LU.
     */
    public void removeLu(String luName) {
        TableProperties.getInstance().removeLu(luName);
    }

    /**
     * The finder tables of the LU that read the source table (a null schema matches any). An LU without a
     * loaded configuration gets the one STREAM_SYNC GENERATE writes for it.
     */
    public List<TableProperty> tables(String luName, String schema, String table) throws Exception {
        LuTablesMap map = TableProperties.getInstance().getLuMap(luName);
        if (map == null) {
            map = load(luName);
        }
        List<TableProperty> found = new ArrayList<>();
        map.values().forEach(list -> list.stream().filter(tp -> tp.getTableName().equalsIgnoreCase(table)
                && (schema == null || schema.equalsIgnoreCase(tp.getTableKeyspace()))).forEach(found::add));
        return found;
    }

    private synchronized LuTablesMap load(String luName) throws Exception {
        LuTablesMap map = TableProperties.getInstance().getLuMap(luName);
        if (map != null) {
            return map;
        }
        LUType lut = Fabric.getTypeByName(luName);
        if (lut == null) {
            throw new IllegalArgumentException("LU " + luName + " is not deployed");
        }
        Path file = Files.createTempFile("streamSync." + luName, ".xml");
        try {
            List<Object[]> res = new ArrayList<>();
            if (new MdbFinderService().scanLuType(lut, file.toString(), res) != 0) {
                throw new IllegalStateException("The finder configuration of " + luName + " failed: " + res.stream().map(Arrays::toString).toList());
            }
            TableProperties.getInstance().loadConfiguration(file, true, luName);
        } finally {
            Files.deleteIfExists(file);
        }
        map = TableProperties.getInstance().getLuMap(luName);
        if (map == null) {
            throw new IllegalStateException("No finder configuration loaded for " + luName);
        }
        return map;
    }
}
