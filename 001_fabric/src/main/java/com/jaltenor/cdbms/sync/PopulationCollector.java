package com.jaltenor.cdbms.sync;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.TablePopulation;

import java.util.List;

/**
 * Picks the populations a sync on demand must run: those of the tables asked for and of the tables they
 * depend on.
 */
public final class PopulationCollector {

    private PopulationCollector() {
    }

    public static List<TablePopulation> collect(LUType luType, SyncOnDemandContext context) {
        throw new UnsupportedOperationException("gap");
    }
}
