/*
 * Builds LuMetaData for an LU type from its schema, its LUDB objects and its physical relations.
 * getLUSchema picks the type and the tables to describe. For each table, table() combines
 * columns(), keys() and links(). links() treats relations stored under the table as outgoing
 * links, and relations from any table that point at it as incoming ones. Callers use the shared
 * INSTANCE, and the class holds no state besides the shared EMPTY result.
 */
package com.jaltenor.fabric.session.metadata;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbIndex;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.cdbms.lut.LudbRelationInfo;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.metadata.Column;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.fabricdb.metadata.Table;
import com.jaltenor.fabric.session.Fabric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LuMetaDataBuilder {
    /**
     * Returned for an unknown non-reference LU type, so callers get an empty map rather than null.
     */
    private static final LuMetaData EMPTY = new LuMetaData(Collections.emptyMap());

    public static final LuMetaDataBuilder INSTANCE = new LuMetaDataBuilder();

    /**
     * Returns the metadata of an LU type.
     *
     * @param luName name of LU type to get its metadata
     * @return the metadata of a LU type
     */
    public LuMetaData getLUSchema(String luName) {

        Optional<LUType> luType;
        Map<String, LuMetaData.TableMetData> map = new HashMap<>();
        // A reference name takes the reference type and keeps only schemas whose name matches
        // luName, ignoring case. Its tables are keyed by the type's cased form of schema plus
        // table name. Any other name uses the first schema of the named type, keyed by the plain
        // table name.
        if (Utils.isReference(luName)) {
            luType = Fabric.tryGetRefType();
            List<Schema> schemas = luType.get().schemas().stream().filter(s -> s.name().equalsIgnoreCase(luName)).collect(Collectors.toList());

            for (Table table : schemas.get(0).tables) {
                String ts = luType.get().getCasedTableName(TableSchema.concat(schemas.get(0).name(), table.name));
                // computeIfAbsent keeps the first table met under a given name, so a repeated name
                // is built only once.
                map.computeIfAbsent(ts, t -> table(table, luType.get(), ts));
            }
        } else {
            luType = Fabric.tryGetTypeByName(luName);
            if (!luType.isPresent())
                return EMPTY;
            List<Schema> schemas = luType.get().schemas();
            for (Table table : schemas.get(0).tables) {
                map.computeIfAbsent(table.name, t -> table(table, luType.get(), table.name));
            }
        }


        return new LuMetaData(map);
    }

    private Map<String, List<Map<String, Map<String, String>>>> links(String tableName, LUType luType) {
        List<Map<String, Map<String, String>>> inLinks = inLinks(tableName, luType);
        List<Map<String, Map<String, String>>> outLinks = outLinks(tableName, luType);
        return Util.map("in", inLinks, "out", outLinks);
    }

    private List<Map<String, Map<String, String>>> outLinks(String tableName, LUType luType) {
        List<Map<String, Map<String, String>>> l = new ArrayList<>();
        relationInfoStream(tableName, luType).forEach(info -> l.add(Util.map(
                "from", Util.map("column", info.from.get("column")),
                "to", Util.map("table", info.to.get("table"),
                        "population", info.to.get("populationObjectName"),
                        "column", info.to.get("column"))
        )));
        return l;
    }

    private Stream<LudbRelationInfo> relationInfoStream(String tableName, LUType luType) {
        // Follows relations stored under this exact table name; a null relation map or an absent
        // table yields an empty stream.
        return Optional.ofNullable(luType.getLudbPhysicalRelations()).map(m -> m.get(tableName)).map(Map::values).orElseGet(Collections::emptyList).stream().flatMap(Collection::stream);
    }

    private List<Map<String, Map<String, String>>> inLinks(String tableName, LUType luType) {
        List<Map<String, Map<String, String>>> l = new ArrayList<>();
        // The source table is upper-cased, so incoming links name it in one fixed case.
        toStream(tableName, luType).forEach(info -> l.add(Util.map(
                "from", Util.map("table", ((String) info.from.get("table")).toUpperCase(),
                        "column", info.from.get("column")),
                "to", Util.map("population", info.to.get("populationObjectName"),
                        "column", info.to.get("column"))
        )));
        return l;
    }

    private Stream<LudbRelationInfo> toStream(String tableName, LUType luType) {
        // Scans the relations of every table and keeps those whose target table equals tableName,
        // ignoring case; these become the incoming links of this table.
        return Optional.ofNullable(luType.getLudbPhysicalRelations()).map(Map::values).orElseGet(Collections::emptyList).stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .flatMap(Collection::stream)
                .filter(info -> ((String) info.to.get("table")).equalsIgnoreCase(tableName));
    }

    private List<LuMetaData.Key> keys(LudbObject object) {
        List<LudbIndex> list = new ArrayList<>();
        // Local indexes come before global ones; a missing indexes object or a missing list adds
        // nothing.
        list.addAll(Optional.ofNullable(object.indexes).map(i -> i.localIndexes).orElseGet(Collections::emptyList));
        list.addAll(Optional.ofNullable(object.indexes).map(i -> i.globalIndexes).orElseGet(Collections::emptyList));
        return list.stream().map(i -> {
            // Primary-key indexes are tagged "primary" and all others "INDEX"; the unique flag and
            // column list pass through as given.
            String type = i.pk ? "primary" : "INDEX";
            return new LuMetaData.Key(type, i.unique, i.columns);
        }).toList();
    }

    private LuMetaData.TableMetData table(Table table, LUType luType, String tableName) {
        // tableName, not table.name, is used to look up the LUDB object and relations, so the
        // reference case uses the cased schema-qualified name.
        return new LuMetaData.TableMetData(columns(table.columns), keys(luType.ludbObjects.get(tableName)), links(tableName, luType));
    }

    private Map<String, String> columns(Column[] columns) {
        // A LinkedHashMap keeps declaration order. With a repeated column name the later type
        // wins, so columns ID INTEGER and ID TEXT give {ID=TEXT}.
        return Stream.of(columns).collect(Collectors.toMap(c -> c.name, c -> c.type.name(), (a, b) -> b, LinkedHashMap::new));
    }
}
