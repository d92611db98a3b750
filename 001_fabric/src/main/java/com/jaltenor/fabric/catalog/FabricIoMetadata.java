/*
 * Adapts the fabric platform to IoMetadata. The constructor reads crawler rules from the "rules"
 * property and turns them into schema and table include or exclude filters. getDataPlatform builds
 * a ProjectDictionary that is handed these filters as predicates and a callback that reports crawl
 * progress. Snapshots yield no rows, and closing does nothing.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.discovery.MonitorStatusUpdater;
import com.jaltenor.discovery.rules.CrawlerRules;
import com.jaltenor.discovery.rules.DataPlatformMetaDataInfo;
import com.jaltenor.discovery.schema.io.IoMetadata;
import com.jaltenor.discovery.schema.io.SnapshotDataset;
import com.jaltenor.discovery.schema.model.DataPlatform;
import com.jaltenor.discovery.schema.utils.SampleSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class FabricIoMetadata implements IoMetadata {
    private static final String DATA_PLATFORM = "fabric";
    private final Map<String, Object> props;
    private DataPlatformMetaDataInfo dataPlatformMetaDataInfo;
    /**
     * Global schema exclusion patterns from the rules. They apply only when no explicit include or
     * exclude schema list exists.
     */
    private final List<Pattern> schemasExRegex = new ArrayList<>();
    private final Set<String> schemasInclude = new HashSet<>();
    private final Set<String> schemasExclude = new HashSet<>();
    private final Map<String, List<String>> tablesInclude = new HashMap<>();
    private final Map<String, List<String>> tablesExclude = new HashMap<>();


    public FabricIoMetadata(Map<String, Object> props) {
        this.props = props;

        if (props.get("rules") instanceof CrawlerRules rules) {
            this.dataPlatformMetaDataInfo = rules.getMetaData(DATA_PLATFORM);
            schemasExRegex.addAll(rules.getBaselineGlobalSchemaExclude().stream().map(Pattern::compile).toList());
        }

        Set<String> strings = buildSchemasForFiltering();
        // The configured schema set is an include list when isIncludeOrExcludeList is true, and an
        // exclude list otherwise.
        if (this.dataPlatformMetaDataInfo.getSchemaMetadata().isIncludeOrExcludeList) {
            schemasInclude.addAll(strings);
        } else {
            schemasExclude.addAll(strings);
        }
        // Table lists are read for the included schemas and then for the schemas that have table
        // sets. A schema seen in both gets the second result, because put replaces the earlier
        // list.
        populateTableLists(schemasInclude);
        populateTableLists(dataPlatformMetaDataInfo.getTableSetPerSchema());
    }


    @Override
    public DataPlatform getDataPlatform() {
        String uuid = (String) this.props.get("uuid");
        MonitorStatusUpdater.getInstance().updateTotal("crawler", uuid, 0L);
        MonitorStatusUpdater.getInstance().registerDuration("crawler", uuid);
        // Single-element arrays let the lambda change these counters. The total is kept ahead of
        // progress: starting at 0, a batch of 5 makes progress 5, which reaches the total, so the
        // total becomes 15. A batch of 12 then gives progress 17 and a total of 15+17+10=42.
        long[] progress = new long[1];
        long[] total = new long[1];
        ProjectDictionary fabric = new ProjectDictionary(DATA_PLATFORM, countCreated -> {
            progress[0] += countCreated;
            if(progress[0] >= total[0]) {
                total[0] += progress[0] + 10;
                MonitorStatusUpdater.getInstance().setTotal("crawler", uuid, total[0]);
            }
            MonitorStatusUpdater.getInstance().updateProgress("crawler", uuid, countCreated);
        }, this::isSchemaIncluded, this::isTableIncluded);

        // The reported total is finally set to the accumulated progress, so the finished crawl
        // shows as complete.
        MonitorStatusUpdater.getInstance().setTotal("crawler", uuid, progress[0]);
        MonitorStatusUpdater.getInstance().updateProgress("crawler", uuid, 0L);
        MonitorStatusUpdater.getInstance().updateDuration("crawler", uuid);
        return fabric;
    }

    @Override
    public SnapshotDataset snapshotDataset(String schemaName, String tableName, SampleSize sampleSize, Map<String, Object> params) {
        // Returns a dataset that yields no rows and whose close does nothing.
        return new SnapshotDataset() {
            @Override
            public Iterator<Map<String, Object>> fetch() {
                // Dummy object
                return Collections.emptyIterator();
            }

            @Override
            public void close() {
                // Do nothing
            }
        };
    }

    @Override
    public void close() {
        // Do nothing
    }

    private Set<String> buildSchemasForFiltering() {
        Set<String> schemaList;
        schemaList = this.dataPlatformMetaDataInfo.getSchemaMetadata().getSet();
        // A schema set that Util.isEmpty reports as empty is replaced by an immutable empty set.
        if (com.jaltenor.fabric.common.Util.isEmpty(schemaList)) {
            schemaList = Collections.emptySet();
        }
        return schemaList;
    }

    private boolean isTableIncluded(String schema, String table) {
        // A non-empty include list for the schema wins. Otherwise a non-empty exclude list
        // applies, and a schema with neither accepts every table. Matching uses the exact schema
        // and table strings.
        List<String> in = tablesInclude.get(schema);
        if(in!= null && !in.isEmpty()){
            return in.contains(table);
        } else {
            List<String> ex = tablesExclude.get(schema);
            if(ex != null && !ex.isEmpty()) {
                return !ex.contains(table);
            } else {
                return true;
            }
        }
    }

    private boolean isSchemaIncluded(String schema) {
        if (!schemasInclude.isEmpty()) {
            return schemasInclude.contains(schema);
        } else if (!schemasExclude.isEmpty()) {
            return !schemasExclude.contains(schema);
        } else {
            // The regex must match the whole schema name for the schema to be excluded.
            return schemasExRegex.stream().noneMatch(p -> p.matcher(schema).matches());
        }
    }


    private void populateTableLists(Set<String> schemas) {
        if (schemas.isEmpty()) {
            // With no schemas, the table list for the empty schema name is consulted instead.
            handleSchema("");
        } else {
            for (String schema : schemas) {
                handleSchema(schema);
            }
        }
    }

    private void handleSchema(String schema) {
        DataPlatformMetaDataInfo.MetaDataListInfo tableListInfo = this.dataPlatformMetaDataInfo.getTableListPerSchema(schema);
        // A missing or empty table list leaves the schema without any table filter.
        if (tableListInfo != null && !tableListInfo.getSet().isEmpty()) {
            if (tableListInfo.isIncludeOrExcludeList) {
                tablesInclude.put(schema, new ArrayList<>(tableListInfo.getSet()));
            } else {
                tablesExclude.put(schema, new ArrayList<>(tableListInfo.getSet()));
            }
        }
    }

}
