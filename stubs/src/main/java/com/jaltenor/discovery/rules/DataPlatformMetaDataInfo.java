// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.rules;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The crawler rules of one data platform: which schemas to crawl, and per schema which tables.
 */
public class DataPlatformMetaDataInfo {
    private final MetaDataListInfo schemaMetadata;
    private final Map<String, MetaDataListInfo> tableListPerSchema = new LinkedHashMap<>();

    public DataPlatformMetaDataInfo(MetaDataListInfo schemaMetadata, Map<String, MetaDataListInfo> tableListPerSchema) {
        this.schemaMetadata = schemaMetadata;
        if (tableListPerSchema != null) this.tableListPerSchema.putAll(tableListPerSchema);
    }

    /**
     * The schema list: an include or an exclude list.
     */
    public MetaDataListInfo getSchemaMetadata() {
        return schemaMetadata;
    }

    /**
     * The schemas that have a table list.
     */
    public Set<String> getTableSetPerSchema() {
        return Collections.unmodifiableSet(tableListPerSchema.keySet());
    }

    /**
     * The table list of the schema, or null when it has none.
     */
    public MetaDataListInfo getTableListPerSchema(String schema) {
        return tableListPerSchema.get(schema);
    }

    /**
     * A list of names that is either an include list (isIncludeOrExcludeList true) or an exclude
     * list.
     */
    public static class MetaDataListInfo {
        public boolean isIncludeOrExcludeList;
        private final Set<String> set;

        public MetaDataListInfo(boolean isIncludeOrExcludeList, Set<String> set) {
            this.isIncludeOrExcludeList = isIncludeOrExcludeList;
            this.set = set == null ? Collections.emptySet() : set;
        }

        public Set<String> getSet() {
            return set;
        }
    }
}
