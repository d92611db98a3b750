package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.lut.map.MapObject;

import java.sql.SQLException;

/**
 * Run statistics of the objects (map objects, enrichments) of one sync, saved to the instance.
 */
public class TableStats {

    public void startObjectRun(MapObject mapObject) {
        throw new UnsupportedOperationException("gap");
    }

    public void startObjectRun(Enrichment enrichment) {
        throw new UnsupportedOperationException("gap");
    }

    public void endObjectRun() {
        throw new UnsupportedOperationException("gap");
    }

    public void saveStats() throws SQLException {
        throw new UnsupportedOperationException("gap");
    }
}
