/*
 * Public fields with defaults, one per setting of the SEARCH command's results, each documented by
 * its description annotation; AbstractSearchResult loads one shared copy through Configurator.
 */
package com.jaltenor.fabric.search;

import com.jaltenor.fabric.common.ini.Settings;

/**
 * Settings of the SEARCH command's results.
 */
public class SearchConfig extends Settings {
    @Settings.description("Rows read ahead to collect the column names of a search result")
    public int MAX_READ_AHEAD_RESULTS = 100;

    @Settings.description("Take the column names and types of a search result from the index definition")
    public boolean USE_PRECISE_METADATA = false;

    @Settings.description("Return values in place of nulls in search results")
    public boolean REPLACE_NULLS_WITH_VALUES = false;
}
