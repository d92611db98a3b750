// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.rules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The discovery crawler rules: per data platform, the metadata filters and the plugins to run,
 * plus the schema-name regexes excluded from every crawl. As JSON (see {@link #of(Map)}):
 * {"baselineGlobalSchemaExclude": [regex...], "dataPlatforms": {"&lt;platform&gt;": {"schemas":
 * {"include": bool, "list": [...]}, "tables": {"&lt;schema&gt;": {"include": bool, "list": [...]}},
 * "plugins": [{"name", "active", "monitorDesc"}...]}}}; include true makes a list an include
 * list, false an exclude list.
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
     * The rules read from their JSON form (a map as parsed from JSON).
     */
    @SuppressWarnings("unchecked")
    public static CrawlerRules of(Map<String, Object> rules) {
        Map<String, DataPlatformMetaDataInfo> metaData = new LinkedHashMap<>();
        Map<String, List<Map<String, Object>>> plugins = new LinkedHashMap<>();
        Map<String, Object> platforms = (Map<String, Object>) rules.getOrDefault("dataPlatforms", Map.of());
        platforms.forEach((name, p) -> {
            Map<String, Object> platform = (Map<String, Object>) p;
            Map<String, DataPlatformMetaDataInfo.MetaDataListInfo> tables = new LinkedHashMap<>();
            ((Map<String, Object>) platform.getOrDefault("tables", Map.of())).forEach((schema, t) -> tables.put(schema, list(t)));
            metaData.put(name, new DataPlatformMetaDataInfo(list(platform.get("schemas")), tables));
            plugins.put(name, new ArrayList<>((List<Map<String, Object>>) platform.getOrDefault("plugins", List.of())));
        });
        return new CrawlerRules(metaData, plugins, (Collection<String>) rules.getOrDefault("baselineGlobalSchemaExclude", List.of()));
    }

    @SuppressWarnings("unchecked")
    private static DataPlatformMetaDataInfo.MetaDataListInfo list(Object json) {
        Map<String, Object> m = json == null ? Map.of() : (Map<String, Object>) json;
        return new DataPlatformMetaDataInfo.MetaDataListInfo(Boolean.TRUE.equals(m.get("include")),
                new LinkedHashSet<>((Collection<String>) m.getOrDefault("list", List.of())));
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
