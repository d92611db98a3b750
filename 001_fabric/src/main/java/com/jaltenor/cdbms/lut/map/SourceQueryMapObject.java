package com.jaltenor.cdbms.lut.map;

/**
 * A map object that reads rows from a source interface with a query.
 */
public class SourceQueryMapObject extends MapObject {
}
