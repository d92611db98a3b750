/*
 * Explores an LU's table populations and writes USE links from target columns or tables to their
 * sources. The static explore splits populations between the Db and BF subclasses, merges the
 * links they return by target table name, and writes one COLUMN node for each link whose target is
 * known. An entry with no links but with a renderer gets a single table-level link instead.
 * Subclasses build SourceObjectsRenderer instances through sourceObjectsRenderer(), which caches
 * them per interface and query.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.broadway.model.Model;
import com.jaltenor.cdbms.lut.IPopulation;
import com.jaltenor.cdbms.lut.TablePopulation;
import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.fabric.catalog.component.SourceInterface;
import com.jaltenor.fabric.catalog.component.SourceObjectsRenderer;
import com.jaltenor.fabric.catalog.model.DataNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

abstract class TablePopulationsDictionary {
    protected final ProjectDictionary project;
    protected final Util.NodeDictionaryUpdater dictionaryUpdater;
    protected final LuDictionary luDict;
    protected final Set<TablePopulation> populations;
    private final Map<String, SourceObjectsRenderer> sourceObjectsRendererMap = new HashMap<>();

    public TablePopulationsDictionary(Set<TablePopulation> populations, ProjectDictionary project, Util.NodeDictionaryUpdater dictionaryUpdater, LuDictionary luDict) {
        this.populations = populations;
        this.project = project;
        this.dictionaryUpdater = dictionaryUpdater;
        this.luDict = luDict;
    }

    /**
     * The links of this dictionary's populations, as each kind of population finds them.
     */
    abstract Set<TablePopulationLinks> explore();

    public static void explore(Set<TablePopulation> populations, ProjectDictionary project, LuDictionary luDict, Util.NodeDictionaryUpdater dictionaryUpdater) {
        // Db links are merged before BF links, so for a table found in both, the Db entry is kept
        // and the BF links are added to it.
        Set<TablePopulationLinks> dbLinks = new DbPopulationsDictionary(DbPopulationsDictionary.filter(populations), project, dictionaryUpdater, luDict).explore();
        Set<TablePopulationLinks> bfLinks = new BFPopulationsDictionary(BFPopulationsDictionary.filter(populations), project, dictionaryUpdater, luDict).explore();
        joinLinks(HashSet::new, dbLinks, bfLinks).forEach(tpl -> {
            // Links whose source could not be resolved (to is null) are not written.
            tpl.links.stream().filter(l -> l.to != null)
                    .forEach(l -> dictionaryUpdater.write(new DataNode(l.from, NodeTypes.COLUMN, Collections.emptyMap(), Collections.singleton(Util.link(LinkTypes.USE, l.to, l.props)))));

            // The table-level fallback: the target table gets one USE link to the renderer's
            // source table, with the cleaned source SQL stored under the initiator key.
            if (tpl.links.isEmpty() && tpl.sourceObjectsRenderer != null) {
                tpl.sourceObjectsRenderer.getTblNode().ifPresent(srcTbl -> {
                    // The target table is found by the population's LUDB object name, and its
                    // TableId becomes the node id.
                    TableId from = luDict.tableDictionary(tpl.population.getLudbObjectName()).getTableId();
                    dictionaryUpdater.write(new DataNode(from, NodeTypes.TABLE, Collections.emptyMap(), Collections.singleton(Util.link(LinkTypes.USE, srcTbl, com.jaltenor.fabric.common.Util.map(Util.INITIATOR, tpl.sourceObjectsRenderer.getSourceSql())))));
                });
            }
        });
    }

    @SafeVarargs
    private static Set<TablePopulationLinks> joinLinks(Supplier<Set<TablePopulationLinks>> setSupplier, Set<TablePopulationLinks>... tblLinks) {
        if (tblLinks == null || tblLinks.length == 0) {
            return setSupplier.get();
        }

        Set<TablePopulationLinks> collection = setSupplier.get();
        Set<TablePopulationLinks> links = tblLinks[0];
        links.forEach(l -> {
            collection.stream().filter(cl -> cl.population.getLudbObjectName().equals(l.population.getLudbObjectName()))
                    .forEach(cl -> cl.links.addAll(l.links));
        });
        collection.addAll(links.stream()
                .filter(l -> collection.stream()
                        .noneMatch(cl -> cl.population.getLudbObjectName().equals(l.population.getLudbObjectName())))
                .collect(Collectors.toSet()));

        return joinLinks(() -> collection, Arrays.stream(tblLinks).skip(1).toArray(Set[]::new));
    }

    Optional<SourceObjectsRenderer> sourceObjectsRenderer(String iface, String query) {
        return sourceObjectsRenderer(iface, query, null);
    }

    Optional<SourceObjectsRenderer> sourceObjectsRenderer(String iface, String query, Model.Actor actor) {
        // The cache key is the interface name followed by the query, so a repeat call reuses one
        // renderer. The actor is not part of the key, so the first call for a key decides which
        // form is cached. An unknown interface gives empty and creates nothing.
        return getInterface(iface).map(dbIface -> sourceObjectsRendererMap.computeIfAbsent(iface + query, k -> {
            var ifaceNode = project.interfaceNode(iface);
            if (actor == null)
                return new SourceObjectsRenderer(dbIface, query, ifaceNode::sourceSchemaId, a -> ifaceNode.sourceTableId(a[0], a[1]));
            else
                return new SourceObjectsRenderer(dbIface, actor, ifaceNode::sourceSchemaId, a -> ifaceNode.sourceTableId(a[0], a[1]), c -> {
                });
        }));
    }

    private Optional<SourceInterface> getInterface(final String name) {
        var i = project.sourceInterface(name);
        // A SQLite interface is rebuilt with the LU dictionary's id as the third constructor
        // argument; other interfaces are returned as found.
        if (i != null && i.isSqlite()) {
            i = new SourceInterface(i.name(), i.schema(), luDict.getId(), i.dbType(), i.dbHost(), i.dbPort(), i.dbUser(), i.connString(), i.driver());
        }
        return i != null ? Optional.of(i) : Optional.empty();
    }

    /**
     * One population with its column links and the renderer that produced them; joinLinks adds to
     * the links set.
     */
    static class TablePopulationLinks {
        private final IPopulation population;
        private final Set<PopulationLink> links;
        private final SourceObjectsRenderer sourceObjectsRenderer;

        public TablePopulationLinks(IPopulation population, Set<PopulationLink> links, SourceObjectsRenderer sourceObjectsRenderer) {
            this.population = population;
            this.links = links;
            this.sourceObjectsRenderer = sourceObjectsRenderer;
        }
    }

    /**
     * A directed link between two ids, e.g. a target column to its source. When no props are
     * given, a map from the common Util is used.
     */
    static class PopulationLink {
        final Id from;
        final Id to;
        final Map<String, Property> props;

        public PopulationLink(Id from, Id to) {
            this(from, to, com.jaltenor.fabric.common.Util.map());
        }

        public PopulationLink(Id from, Id to, Map<String, Property> props) {
            this.from = from;
            this.to = to;
            this.props = props;
        }
    }
}
