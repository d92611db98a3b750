// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.rules;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The discovery crawler rules: per data platform, the metadata filters and the plugins to run,
 * plus the schema-name regexes excluded from every crawl.
 */
public class CrawlerRules {
    private final Map<String, DataPlatformMetaDataInfo> metaData = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> plugins = new LinkedHashMap<>();
    private final Collection<String> baselineGlobalSchemaExclude;

    public CrawlerRules(Map<String, DataPlatformMetaDataInfo> metaData, Map<String, List<Map<String, Object>>> plugins,
                        Collection<String> baselineGlobalSchemaExclude) {
        if (metaData != null) this.metaData.putAll(metaData);
        if (plugins != null) this.plugins.putAll(plugins);
        this.baselineGlobalSchemaExclude = baselineGlobalSchemaExclude == null ? Collections.emptyList() : baselineGlobalSchemaExclude;
    }

    /**
     * The metadata rules of the data platform, or null.
     */
    public DataPlatformMetaDataInfo getMetaData(String dataPlatform) {
        return metaData.get(dataPlatform);
    }

    /**
     * Regexes of schema names that no crawl includes unless listed explicitly.
     */
    public Collection<String> getBaselineGlobalSchemaExclude() {
        return baselineGlobalSchemaExclude;
    }

    /**
     * The plugins of the data platform in rule order; each map holds "name", "active" and
     * "monitorDesc".
     */
    public Collection<Map<String, Object>> getPluginsByDataPlatform(String dataPlatform) {
        return plugins.getOrDefault(dataPlatform, Collections.emptyList());
    }
}
