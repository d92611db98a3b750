package com.jaltenor.cdbms.lut;

import java.util.HashMap;
import java.util.Map;

/**
 * A physical relation between two LUDB objects: the parent end ("from": table, column) and the
 * child end ("to": table, column, populationObjectName).
 */
public class LudbRelationInfo {

    public Map<String, Object> from = new HashMap<>();
    public Map<String, Object> to = new HashMap<>();
}
