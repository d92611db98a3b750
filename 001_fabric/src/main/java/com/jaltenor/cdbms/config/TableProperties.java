package com.jaltenor.cdbms.config;

import com.jaltenor.cdbms.finder.TableProperty;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.XMLUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The instance-id finder table configuration of every LU: for each LU, the source tables it reads
 * and their properties. A separate test instance is used to validate a configuration file.
 */
public class TableProperties {
    private static final Log log = Log.a(TableProperties.class);

    /** Separates a table name from the name of its sub table. */
    public static final String tableAppender = "__";

    private static final TableProperties instance = new TableProperties();
    private static volatile TableProperties testInstance;

    private final TablesCache cache = new TablesCache();
    private volatile boolean allLoaded = true;

    public static TableProperties getInstance() {
        return instance;
    }

    public static void newTestInstance() {
        testInstance = new TableProperties();
    }

    public static TableProperties getTestInstance() {
        return testInstance;
    }

    /** The cache key of a source table. */
    public static String buildKey(String table, String schema) {
        return ((Util.isEmpty(schema) ? "" : schema + ".") + table).toLowerCase(Locale.ROOT);
    }

    /**
     * Loads the configuration file into the cache, for one LU or for all when luName is null. The file is the
     * one STREAM_SYNC GENERATE writes: {@code <lu name= keyspace=>} holding nested {@code <table name= key=
     * [keyspace=] [dbInterface=] [luid=] [parentKey="col=parentCol,..."] [targetTableName=]>} elements; a
     * table under {@code <lu>} is a root table, a nested one links to the enclosing table by its parentKey.
     * A source name {@code T$S} is the sub table S of T. With replace, an LU's earlier tables are dropped
     * first. A file that does not parse or a table without its required attributes is logged and marks the
     * load as failed ({@link #allConfigurationsLoadedSuccessfully()}).
     */
    public void loadConfiguration(Path file, boolean replace, String luName) {
        try {
            Element root = XMLUtil.documentBuilder().parse(file.toFile()).getDocumentElement();
            String lu = root.getAttribute("name");
            if (Util.isEmpty(lu)) {
                throw new IllegalArgumentException("<" + root.getTagName() + "> has no name");
            }
            if (luName != null && !luName.equals(lu)) {
                return;
            }
            LuTablesMap map = new LuTablesMap();
            List<String> errors = new ArrayList<>();
            tables(lu, root, root.getAttribute("keyspace"), null, map, errors);
            errors.forEach(e -> log.error("Finder configuration {}: {}", file, e));
            if (!errors.isEmpty()) {
                allLoaded = false;
                return;
            }
            if (replace || !cache.containsKey(lu)) {
                cache.put(lu, map);
            } else {
                map.forEach((k, v) -> cache.get(lu).merge(k, v, (a, b) -> {
                    List<TableProperty> all = new ArrayList<>(a);
                    all.addAll(b);
                    return all;
                }));
            }
        } catch (Exception e) {
            log.error("Failed to load the finder configuration " + file, e);
            allLoaded = false;
        }
    }

    private static void tables(String lu, Element parentElement, String keyspace, TableProperty parent, LuTablesMap map, List<String> errors) {
        for (Node n = parentElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element e) || !"table".equals(e.getTagName())) {
                continue;
            }
            String source = e.getAttribute("name");
            String tableKeyspace = e.hasAttribute("keyspace") ? e.getAttribute("keyspace") : keyspace;
            List<String> local = new ArrayList<>();
            List<String> parentKeys = new ArrayList<>();
            for (String pair : e.getAttribute("parentKey").split(",")) {
                String[] p = pair.split("=");
                if (p.length == 2) {
                    local.add(p[0].trim());
                    parentKeys.add(p[1].trim());
                }
            }
            boolean root = parent == null;
            if (Util.isEmpty(source)) {
                errors.add("a table has no name");
                continue;
            }
            if (!root && local.isEmpty()) {
                errors.add("table " + source + " is under " + parent.getTableName() + " but has no parentKey");
            }
            if (root && Util.isEmpty(e.getAttribute("luid")) && Util.isEmpty(e.getAttribute("key"))) {
                errors.add("root table " + source + " has neither luid nor key");
            }
            int sub = source.indexOf('$');
            String tableName = sub < 0 ? source : source.substring(0, sub);
            String subName = sub < 0 ? null : source.substring(sub + 1);
            List<String> keys = new ArrayList<>();
            for (String k : e.getAttribute("key").split(",")) {
                if (!k.isBlank()) {
                    keys.add(k.trim());
                }
            }
            String luId = Util.isEmpty(e.getAttribute("luid")) ? (root && !keys.isEmpty() ? keys.getFirst() : null) : e.getAttribute("luid");
            TableProperty tp = new TableProperty(lu, luId, tableName,
                    subName == null ? tableName : tableName + tableAppender + subName, subName, tableKeyspace,
                    e.getAttribute("dbInterface"), root, keys, local, parentKeys);
            if (parent != null) {
                tp.getParentTables().put(parent.getTableName(), parent);
                parent.getChildMap().add(parentKeys);
            }
            map.computeIfAbsent(buildKey(tableName, tableKeyspace), k -> new ArrayList<>()).add(tp);
            tables(lu, e, tableKeyspace, tp, map, errors);
        }
    }

    public boolean allConfigurationsLoadedSuccessfully() {
        return allLoaded;
    }

    public TablesCache getCache() {
        return cache;
    }

    public TablesCache getLuTablesCache() {
        return cache;
    }

    public LuTablesMap getLuMap(String luName) {
        return cache.get(luName);
    }

    public List<TableProperty> getTablePropertyListForLu(String luName, String key) {
        LuTablesMap map = cache.get(luName);
        return map == null ? null : map.get(key);
    }

    public void removeLu(String luName) {
        cache.remove(luName);
    }
}
