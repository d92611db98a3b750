package com.jaltenor.cdbms.lut.map;

/**
 * The map object that writes the rows of a population to its LU table.
 */
public class TargetTableMapObject extends MapObject {
}
