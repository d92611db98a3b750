package com.jaltenor.cdbms.lui;

import com.jaltenor.cdbms.lut.TablePopulationObject;
import com.jaltenor.fabric.session.Session;

/**
 * Builds the source-existence check of a root population.
 */
public final class SourceEntityCheckFactory {

    private SourceEntityCheckFactory() {
    }

    /** The check for the population, or null when its source cannot be checked. */
    public static SourceEntityCheck getCheckForPopulation(TablePopulationObject population, Session session) {
        throw new UnsupportedOperationException("gap");
    }
}
