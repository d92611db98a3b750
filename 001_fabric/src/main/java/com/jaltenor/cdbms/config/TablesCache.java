package com.jaltenor.cdbms.config;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The finder table configuration of all LUs, keyed by LU name.
 */
public class TablesCache extends ConcurrentHashMap<String, LuTablesMap> {
}
