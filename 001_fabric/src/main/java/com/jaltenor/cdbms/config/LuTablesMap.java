package com.jaltenor.cdbms.config;

import com.jaltenor.cdbms.finder.TableProperty;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The finder table configuration of one LU: the properties of each source table, keyed by
 * {@link TableProperties#buildKey}.
 */
public class LuTablesMap extends ConcurrentHashMap<String, List<TableProperty>> {
}
