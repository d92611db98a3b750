package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.lut.map.MapObject;

/**
 * A population: one way an LUDB object is filled, as a chain of map objects starting from a
 * source.
 */
public interface IPopulation {

    String getPopulationName();

    /** The LUDB object (table) the population fills. */
    String getLudbObjectName();

    MapObject getFirstMapObject();
}
