/*
 * Builds the whole catalog for one project as a data platform node, and the constructor does all
 * of the work. It wraps each database interface as an InterfaceNode, then explores the reference
 * schemas of one reference unit, every ordinary unit, and one web-service unit, each limited by
 * the schema and table filters. Each explored schema gets a ConcreteSchemaNode and a
 * ProjectDictionaryNodesHolder, and the nodes that dictionaries write are routed through add to
 * their schema's holder and counted. Later lookups by interface or schema read the maps filled
 * during construction.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.lut.DbInterface;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.cdbms.lut.TablePopulation;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.impl.ConcreteDataPlatform;
import com.jaltenor.discovery.schema.model.impl.ConcreteSchemaNode;
import com.jaltenor.fabric.catalog.component.SourceInterface;
import com.jaltenor.fabric.catalog.model.DataNode;
import com.jaltenor.fabric.session.Fabric;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import static com.jaltenor.cdbms.shared.Utils.isReference;
import static com.jaltenor.cdbms.shared.Utils.isWS;
import static com.jaltenor.fabric.common.Util.isEmpty;
import static com.jaltenor.fabric.common.Util.map;
import static java.util.stream.Collectors.toSet;

public class ProjectDictionary extends ConcreteDataPlatform {
    private final Map<String, LuDictionary> dictionaryBySchema = new HashMap<>();
    private final Map<String/*InterfacesName*/, InterfaceNode> interfaceNodeMap = new HashMap<>();
    private final Map<String /*schemaName*/, ProjectDictionaryNodesHolder> nodesHolder = new HashMap<>();
    private final Consumer<Integer> nodesCreatedCounter;
    private final Predicate<String> isSchemaIncluded;
    private final BiPredicate<String, String> isTableIncluded;


    public ProjectDictionary(String name, Consumer<Integer> nodesCreatedCounter, Predicate<String> isSchemaIncluded,
                             BiPredicate<String, String> isTableIncluded) {
        // Only DbInterface instances are kept and converted; other interface kinds get no node.
        this(name, interfaces().stream()
                .filter(DbInterface.class::isInstance)
                .map(DbInterface.class::cast)
                .map(ProjectDictionary::convert)
                .collect(toSet()), nodesCreatedCounter, isSchemaIncluded, isTableIncluded);
    }

    private ProjectDictionary(String name, Set<SourceInterface> interfaces, Consumer<Integer> nodesCreatedCounter,
                              Predicate<String> isSchemaIncluded, BiPredicate<String, String> isTableIncluded) {
        // The platform's properties record the environment that is active at construction.
        super(name, 1.0, "crawler", "", "", name, props());
        this.nodesCreatedCounter = nodesCreatedCounter;
        this.isSchemaIncluded = isSchemaIncluded;
        this.isTableIncluded = isTableIncluded;
        // Interfaces are registered first, so interfaceNode lookups work during the unit
        // exploration that follows.
        interfaces.forEach(this::exploreInterface);
        Collection<String> lus = getLus();
        // Only one reference unit is taken, and each of its reference schemas becomes its own
        // schema; units that are neither reference nor web-service are then explored one by one.
        lus.stream().filter(Utils::isReference).findFirst().ifPresent(this::exploreRef);
        lus.stream().filter(n -> !isReference(n) && !isWS(n)).forEach(this::exploreLu);
        // The web-service unit is explored last, through ApisDictionary instead of as a plain
        // unit.
        lus.stream().filter(Utils::isWS).findFirst().ifPresent(this::exploreApis);
    }

    public SourceInterface sourceInterface(String name) {
        InterfaceNode iNode = interfaceNodeMap.get(name);
        // Returns null for an unknown interface name.
        if (iNode == null) return null;
        return iNode.getIface();
    }

    public LuDictionary getSchemaDictionary(String lu) {
        return dictionaryBySchema.get(lu);
    }

    Map<String, ProjectDictionaryNodesHolder> getNodesHolder() {
        // Read-only view; the holders are still filled through add.
        return Collections.unmodifiableMap(nodesHolder);
    }

    void exploreInterface(SourceInterface iface) {
        // The first interface with a given name is kept, and later ones with that name are
        // ignored.
        interfaceNodeMap.computeIfAbsent(iface.name(), name -> new InterfaceNode(iface, this));
    }

    public InterfaceNode interfaceNode(String name) {
        return interfaceNodeMap.get(name);
    }

    void exploreRef(String ref) {
        LUType schema = Fabric.getTypeByName(ref);
        // Each reference schema is explored as a unit; tables(schema) maps it to the k2_ref type.
        schema.refSchemas.forEach(this::exploreLu);
    }

    void exploreLu(String lu) {
        // exploreSchema must run first, because it creates the holder that add writes into and
        // fills the table dictionaries the population filter checks.
        LuDictionary ld = exploreSchema(lu);

        //LU populations level
        TablePopulationsDictionary.explore(
                ld.getLu().getPopulationCollection().stream().filter(p -> ld.tableDictionary(p.getLudbObjectName()) != null)
                        .collect(toSet()) /*copy, of the tables included in the crawl*/,
                this,
                ld,
                node -> add(lu, node));
    }

    void exploreApis(String ws) {
        LuDictionary ld = exploreSchema(ws);
        // API nodes go to the holder keyed by the type's luName, and add drops them if no holder
        // has that key.
        new ApisDictionary(ld.getLu(), this, ld, node -> add(ld.getLu().luName, node)).explore();
    }

    private LuDictionary exploreSchema(String schema) {
        // The schema node and its holder are created before the LuDictionary, so the add callback
        // finds a holder when explore writes nodes.
        createSchemaNode(schema);
        // A schema reached twice reuses its dictionary, but explore still runs again on it.
        LuDictionary ld = dictionaryBySchema.computeIfAbsent(schema,
                name -> LuDictionary.of(schema, tables(schema), this, node -> add(schema, node)));

        //LU- tables level
        ld.explore();
        return ld;
    }

    private void createSchemaNode(String schema) {
        ConcreteSchemaNode schemaNode = new ConcreteSchemaNode(schema, 1.0, "Crawler", "", "", schema);
        // putIfAbsent makes this idempotent: only the first call links the node into the platform
        // and adds its name property, and a node built on a later call is discarded.
        if (nodesHolder.putIfAbsent(schema, new ProjectDictionaryNodesHolder(schemaNode)) == null) {
            contains(schemaNode, 1.0, "Crawler", "");
            schemaNode.addProperty("schema:" + schemaNode.getId(), "entityName", "Name of the schema", schema, 1.0, "Crawler", "");
        }
    }

    private void add(String lu, DataNode... nodes) {
        ProjectDictionaryNodesHolder nHolder = nodesHolder.get(lu);
        // Nodes for a schema with no holder are dropped and not counted.
        if (nHolder != null) {
            nodesCreatedCounter.accept(nodes.length);
            nHolder.add(nodes);
        }
    }

    private static Map<String, Property> props() {
        return map("ActiveEnvironment", Property.property("ActiveEnvironment", InterfacesManager.getInstance().getActiveEnvironment(), ""));
    }


    private static Set<FabricInterface> interfaces() {
        return InterfacesManager.getInstance().getAllInterfaces();
    }

    private Set<FabricInterface> interfaces(Set<TablePopulation> populations) {
        return populations.stream()
                .map(TablePopulation::getSourceDBInterfaceName)
                .map(name -> InterfacesManager.getInstance().getInterface(name))
                .collect(toSet());
    }


    private static SourceInterface convert(DbInterface iface) {
        String name = iface.getName();
        String dbType = null;
        // Interfaces named ludb or fabric, in any case, are typed as sqlite; all others get a null
        // type.
        if (name.equalsIgnoreCase("ludb") || name.equalsIgnoreCase("fabric")) dbType = "sqlite";

        // An empty port becomes -1, which InterfaceNode shows as an empty port; a non-numeric port
        // makes Integer.parseInt throw NumberFormatException.
        int dbPort = !isEmpty(iface.dbPort) ? Integer.parseInt(iface.dbPort) : -1;
        return new SourceInterface(iface.getName(),
                iface.dbScheme,
                null,
                dbType,
                iface.getDbHost(),
                dbPort,
                iface.getDbUser(),
                iface.connString,
                iface.getSimpleDriverName());
    }


    private Collection<String> getLus() {
        // The schema filter is applied to unit names here, and the table filter is applied per
        // table in tables.
        return Fabric.luTypeList().stream()
                .filter(isSchemaIncluded)
                .collect(toSet());
    }

    private List<LudbObject> tables(String schema) {
        // Reference schemas share the k2_ref type, so they all receive the full filtered k2_ref
        // table list; LuRefDictionary narrows that list by schema name afterwards.
        LUType lu = isReference(schema) ? LUType.getTypeByName("k2_ref") : LUType.getTypeByName(schema);
        return lu.ludbObjects.values()
                .stream()
                .filter(obj -> isTableIncluded.test(lu.luName, obj.ludbObjectName))
                .toList();
    }
}
