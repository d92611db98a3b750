/*
 * Finds column-level lineage for table populations that read from a source database interface.
 * explore resolves each population's source renderer and, starting from the population's last map
 * object, walks backwards through each argument's source map object. Each walk step turns column
 * references into node ids with a parser chosen by map-object kind: the target table, the source
 * query, or an internal object. The resulting links are grouped in one TablePopulationLinks per
 * population.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.TablePopulation;
import com.jaltenor.cdbms.lut.map.MapObject;
import com.jaltenor.cdbms.lut.map.SourceQueryMapObject;
import com.jaltenor.cdbms.lut.map.TargetTableMapObject;
import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.fabric.catalog.component.SourceObjectsRenderer;
import com.jaltenor.fabric.catalog.model.DataNode;
import com.jaltenor.fabric.common.Log;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

class DbPopulationsDictionary extends TablePopulationsDictionary {
    private static final Log log = Log.a(DbPopulationsDictionary.class);

    public DbPopulationsDictionary(Set<TablePopulation> populations, ProjectDictionary project, Util.NodeDictionaryUpdater dictionaryUpdater, LuDictionary luDict) {
        // Populations with an empty source interface name are dropped before the parent class
        // stores them.
        super(filter(populations), project, dictionaryUpdater, luDict);
    }

    @Override
    public Set<TablePopulationLinks> explore() {
        return populations.stream().map(pop -> {
            String ifaceName = pop.getSourceDBInterfaceName();
            Optional<SourceObjectsRenderer> oSod = sourceObjectsRenderer(ifaceName,
                    pop.getSourceDBObjectSelectStatement());
            if (oSod.isPresent()) {
                SourceObjectsRenderer sod = oSod.get();
                return new TablePopulationLinks(pop,
                        exploreConnections(pop, sod),
                        sod);
            }
            // A population whose interface has no renderer is logged and left out of the result,
            // not failed.
            log.warn("Interface {} doesn't exist or inactive", ifaceName);
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    static Set<TablePopulation> filter(Collection<TablePopulation> populations) {
        return populations.stream()
                .filter(pop -> !com.jaltenor.fabric.common.Util.isEmpty(pop.getSourceDBInterfaceName()))
                .collect(Collectors.toSet());
    }

    private interface MapObjectLinkParser {
        Optional<Id> nodeId(String colId);
    }

    // Holds link from target table
    private class TableLink implements MapObjectLinkParser {
        private final MapObject mo;

        private TableLink(MapObject mo) {
            this.mo = mo;
        }

        @Override
        public Optional<Id> nodeId(String colId) {
            LUType luType = mo.getPopulation().getLuType();
            String table = mo.getTableObject().getLudbObjectName();

            return TableDictionary.ludbObject(table, luType)
                    .flatMap(lo ->
                            lo.getLudbColumnMap().values()
                                    .stream()
                                    .filter(col -> col.k2StudioColumnID.equals(colId))
                                    .findAny()
                    )
                    .flatMap(c -> luDict.tableDictionary(table).columnId(c.getName()));
        }
    }

    private class InternalLink implements MapObjectLinkParser {
        private final MapObject mo;

        public InternalLink(MapObject mo) {
            this.mo = mo;
        }

        @Override
        public Optional<Id> nodeId(String colId) {
            // The map object's name serves as the table name in the dictionary.
            return luDict.tableDictionary(mo.mapObjectName).columnId(colId).map(Id.class::cast);
        }

    }

    private class SourceTableLink implements MapObjectLinkParser {
        private final MapObject mo;
        private final SourceObjectsRenderer sod;

        private SourceTableLink(MapObject mo, SourceObjectsRenderer sod) {
            this.mo = mo;
            this.sod = sod;
        }

        @Override
        public Optional<Id> nodeId(String colId) {
            // If the renderer has no table node, the result is empty. Otherwise the output ID is
            // first mapped to its column name, then resolved as a source column of the interface,
            // schema and table.
            Optional<DataNode> tblNode = sod.getTblNode();
            InterfaceNode ifaceNode = project.interfaceNode(sod.getIface().name());
            return tblNode.map(dataNode -> ifaceNode.sourceColumnId(mo.outputIDToNameMapping.get(colId), sod.getSchemaNode().getId(), dataNode.getId()));
        }
    }

    // Given a population, walks the web of map-objects starting from the last one
    // and propagates the found links down to the source columns
    private Set<PopulationLink> exploreConnections(TablePopulation pop, SourceObjectsRenderer sod) {
        Set<PopulationLink> links = new HashSet<>();
        exploreColumnLinks(pop.getLastMapObject(), pop, links, sod);
        return links;
    }

    private void exploreColumnLinks(MapObject mapObject, TablePopulation pop, Collection<PopulationLink> links, SourceObjectsRenderer sod) {
        // For each argument, the name resolves to a "from" id in the current map object and the
        // argument's output ID resolves to a "to" id in its source map object. A source object
        // missing from the population's map is skipped.
        mapObject.arguments.forEach((name, arg) -> {
            linkParser(mapObject, sod).nodeId(name).ifPresent(from ->
                    Optional.ofNullable(pop.getMapObjects().get(arg.sourceObject)).ifPresent(mo -> {
                        Optional<Id> to = linkParser(mo, sod).nodeId(arg.sourceObjectOutputID);
                        if (to.isPresent()) {
                            // If the 'to' field id found, add the link and explore its arguments
                            links.add(new PopulationLink(from, to.get(),
                                    com.jaltenor.fabric.common.Util.map("initiator", sod.getSourceSql(),
                                            "population", pop.getPopulationName(),
                                            "source_object", mo.mapObjectName)));
                            exploreColumnLinks(mo, pop, links, sod);
                        } else {
                            // If the 'to' field id is not found, explore its arguments
                            // looking for sources
                            exploreToLinks(mo, pop, sod).stream()
                                    .map(tos -> new PopulationLink(from, tos))
                                    .forEach(links::add);
                        }
                    }));
        });
    }

    /**
     * Collects ids from all arguments at every depth. Even when an argument resolves, the search
     * keeps going behind it, so both near and far sources are returned. Arguments whose source
     * object is not in the population's map contribute nothing.
     */
    private Set<Id> exploreToLinks(MapObject mapObject, TablePopulation pop, SourceObjectsRenderer sod) {
        return mapObject.arguments.values().stream().map(arg -> {
            MapObject mo = pop.getMapObjects().get(arg.sourceObject);
            if (mo != null) {
                Optional<Id> value = linkParser(mo, sod).nodeId(arg.sourceObjectOutputID);
                if (value.isPresent()) {
                    Set<Id> ss = exploreToLinks(mo, pop, sod);
                    ss.add(value.get());
                    return ss;
                } else {
                    return exploreToLinks(mo, pop, sod);
                }
            } else {
                return null;
            }
        }).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toSet());
    }


    /**
     * A new parser is built on each call. Target-table and source-query objects get their own
     * parsers, and any other map object is treated as internal.
     */
    private MapObjectLinkParser linkParser(MapObject mapObject, SourceObjectsRenderer sod) {
        if (mapObject instanceof TargetTableMapObject) {
            return new TableLink(mapObject);
        } else if (mapObject instanceof SourceQueryMapObject) {
            return new SourceTableLink(mapObject, sod);
        } else {
            return new InternalLink(mapObject);
        }
    }
}
