/*
 * Turns table populations that are loaded by a Broadway flow into catalog links between source
 * columns and target table columns. The constructor keeps only populations whose first map object
 * is a BroadwayFlowMapObject. explore builds one BFMapObjectDictionary per population, and that
 * dictionary first finds the flow's fabric load actors named after the population table. It then
 * asks LoadToTableActorDictionary to pair each load input port with an upstream SourceDbQuery or
 * DbCommand port. CatalogActor implementations turn both ends of each pair into catalog ids, and
 * SourceDbQueryCatalogActor records the population's source renderer in a map that is read when
 * each TablePopulationLinks is built.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.metadata.Properties;
import com.jaltenor.broadway.metadata.Schema;
import com.jaltenor.broadway.model.ActorConnectionPoint;
import com.jaltenor.broadway.model.Model;
import com.jaltenor.cdbms.lut.IPopulation;
import com.jaltenor.cdbms.lut.TablePopulation;
import com.jaltenor.cdbms.lut.map.BroadwayFlowMapObject;
import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.fabric.catalog.component.SourceObjectsRenderer;
import com.jaltenor.fabric.common.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BFPopulationsDictionary extends TablePopulationsDictionary {
    public BFPopulationsDictionary(Set<TablePopulation> populations,
                                   ProjectDictionary project,
                                   Util.NodeDictionaryUpdater dictionaryUpdater,
                                   LuDictionary luDict) {
        // Filtering happens before super, so the base class only ever holds Broadway flow
        // populations; the cast in explore relies on this.
        super(filter(populations), project, dictionaryUpdater, luDict);
    }

    /**
     * Builds a map-object dictionary per population and merges every population's links into one
     * set, passing the project's interface lookup and this class's renderer lookup as functions.
     */
    Set<TablePopulationLinks> explore() {
        return populations.stream()
                .map(IPopulation::getFirstMapObject)
                .map(BroadwayFlowMapObject.class::cast)
                .map(bfmo -> new BFMapObjectDictionary(bfmo, luDict, project::interfaceNode, this::sourceObjectsRenderer))
                .map(BFMapObjectDictionary::explore)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Yields a renderer only when the actor has non-null constant "interface" and "sql" inputs. If
     * either is missing, linked or null, the result is empty. Otherwise their string forms are
     * passed with the actor to the three-argument overload.
     */
    private Optional<SourceObjectsRenderer> sourceObjectsRenderer(Model.Actor actor) {
        return actor.type().inputs()
                .filter(param -> "interface".equals(param.name()))
                .map(Model.Actor.Param::constValue)
                .filter(Objects::nonNull)
                .map(Object::toString)
                .findAny()
                .flatMap(iface -> actor.type().inputs()
                        .filter(param -> "sql".equals(param.name()))
                        .map(Model.Actor.Param::constValue)
                        .filter(Objects::nonNull)
                        .map(Object::toString)
                        .findAny()
                        .flatMap(sql -> sourceObjectsRenderer(iface, sql, actor)));
    }

    /**
     * Returns a new set. Populations mapped by anything other than a BroadwayFlowMapObject are
     * dropped, and empty input gives an empty set.
     */
    static Set<TablePopulation> filter(Collection<TablePopulation> populations) {
        return populations.stream().filter(p -> p.getFirstMapObject() instanceof BroadwayFlowMapObject).collect(Collectors.toSet());
    }

    public static class BFMapObjectDictionary {
        private final BroadwayFlowMapObject bfmo;
        private final LuDictionary luDictionary;
        private final Function<String, InterfaceNode> ifaceSupplier;
        private final Function<Model.Actor, Optional<SourceObjectsRenderer>> sorSupplier;
        /**
         * Keyed by the population's LUDB object name and filled only by
         * SourceDbQueryCatalogActor.nodeId with putIfAbsent, so the first renderer seen wins. It
         * is shared by every load actor this dictionary explores.
         */
        private final Map<String,SourceObjectsRenderer> popTableToSrcObjRendererMap = new HashMap<>();

        public BFMapObjectDictionary(BroadwayFlowMapObject bfmo,
                                     LuDictionary luDictionary,
                                     Function<String, InterfaceNode> ifaceSupplier,
                                     Function<Model.Actor, Optional<SourceObjectsRenderer>> sorSupplier) {
            this.bfmo = bfmo;
            this.luDictionary = luDictionary;
            this.ifaceSupplier = ifaceSupplier;
            this.sorSupplier = sorSupplier;
        }

        /**
         * Yields one TablePopulationLinks per load actor whose name equals the population's LUDB
         * object name, ignoring case. Inner flows are fetched by name from the LU.
         */
        private List<TablePopulationLinks> explore() {
            return loadToTableActor(bfmo.getFlow(),
                    name -> luDictionary.getLu().broadwayFlow(name),
                    actorName -> actorName.equalsIgnoreCase(bfmo.getPopulation().getLudbObjectName()))
                    .stream()
                    .map(flowActor -> {
                        Set<LoadToTableActorDictionary.ActorLink> links = new LoadToTableActorDictionary(flowActor.model, flowActor.getActor(), flowActor.flowName).explore();
                        // A link survives only if the from end gets a target column id, the to end
                        // gets a source column id, and the to actor has a renderer. A failure at
                        // any step produces an empty Optional, which is turned into null and
                        // filtered out.
                        Set<PopulationLink> plSet = links.stream()
                                .map(l -> catalogActor(l.from().actor()).nodeId(l.from())
                                        .flatMap(from -> catalogActor(l.to().actor()).nodeId(l.to())
                                                .flatMap(to ->
                                                        sorSupplier.apply(l.to().actor()).map(sor -> {
                                                            PopulationLink pl = new PopulationLink(from, to);
                                                            // initiator holds the renderer's source SQL, and
                                                            // source_object holds the name of the upstream actor
                                                            // the value comes from.
                                                            pl.props.put("initiator", Property.property("initiator", sor.getSourceSql(), null));
                                                            pl.props.put("population", Property.property("population", bfmo.getPopulation().getPopulationName(), null));
                                                            pl.props.put("source_object", Property.property("source_object", l.to().actor().name(), null));
                                                            return pl;
                                                        })
                                                )
                                        ))
                                .map(m -> m.orElse(null))
                                .filter(Objects::nonNull)
                                .collect(Collectors.toSet());
                        // This runs after plSet is collected, because collecting it is what fills
                        // popTableToSrcObjRendererMap. If no SourceDbQuery end resolved, the
                        // lookup returns null.
                        return new TablePopulationLinks(bfmo.getPopulation(), plSet, popTableToSrcObjRendererMap.get(bfmo.getPopulation().getLudbObjectName()));
                    }).toList();
        }

        /**
         * DbLoad is checked before SourceDbQuery, and a match on either the type or its parent
         * type counts. DbCommand and all other types get NotSupportedCatalogActor, so their links
         * are dropped.
         */
        private CatalogActor catalogActor(Model.Actor actor) {
            if (compareType(actor, "DbLoad"))
                return new DbLoadCatalogActor(bfmo.getPopulation());
            if (compareType(actor, "SourceDbQuery"))
                return new SourceDbQueryCatalogActor(bfmo.getPopulation());

            return new NotSupportedCatalogActor();
        }

        interface CatalogActor {
            Optional<Id> nodeId(LoadToTableActorDictionary.PortLink portLink);
        }

        class DbLoadCatalogActor implements CatalogActor {
            private final Log log = Log.a(DbLoadCatalogActor.class);
            private final IPopulation population;

            public DbLoadCatalogActor(IPopulation population) {
                this.population = population;
            }

            @Override
            public Optional<Id> nodeId(LoadToTableActorDictionary.PortLink portLink) {
                // Resolves the port name as a column of the population's table. Any exception,
                // such as a missing table, is logged at debug level and becomes empty, so the link
                // is dropped instead of failing the whole explore.
                try {
                    return luDictionary.tableDictionary(population.getLudbObjectName())
                            .columnId(portLink.port).map(Id.class::cast);
                } catch (Exception e) {
                    log.debug("{}", e);
                    return Optional.empty();
                }
            }
        }

        class SourceDbQueryCatalogActor implements CatalogActor {
            private final IPopulation population;

            SourceDbQueryCatalogActor(IPopulation population) {
                this.population = population;
            }

            @Override
            public Optional<Id> nodeId(LoadToTableActorDictionary.PortLink portLink) {
                // Records the renderer for the population table as a side effect, then builds a
                // source column id only when the renderer has a table node. The nested Optional is
                // flattened by the filter and map at the end.
                return sorSupplier.apply(portLink.actor).map(sor -> {
                    popTableToSrcObjRendererMap.putIfAbsent(population.getLudbObjectName(), sor);
                    return sor.getTblNode().map(dataNode -> ifaceSupplier.apply(sor.getIface().name()).sourceColumnId(
                            sor.sourceColumnName(portLink.port), sor.getSchemaNode().getId(), dataNode.getId()));
                }).filter(Optional::isPresent).map(Optional::get);
            }
        }

        static class NotSupportedCatalogActor implements CatalogActor {
            @Override
            public Optional<Id> nodeId(LoadToTableActorDictionary.PortLink portLink) {
                return Optional.empty();
            }
        }

        /**
         * Walks every actor of every stage of every level. Each InnerFlowAsync actor is replaced
         * by the matching actors of its inner flow, searched with the same factory and predicate.
         * The survivors must match the name predicate, be DbLoad or DbCommand, and have the
         * constant "fabric" as their interface input. toList runs inside the try so the stream is
         * fully consumed before the finally closes the flow. Each recursive call closes its own
         * inner flow.
         */
        public static List<FlowActor> loadToTableActor(Broadway.Flow flow, Function<String, Broadway.Flow> bfFactory, Predicate<String> actorNameComparator) {
            try {
                return com.jaltenor.fabric.common.Util.rte(() -> {
                    Model model = flow.model();
                    return model.levels()
                            .flatMap(Model.Level::stages)
                            .flatMap(Model.Stage::actors)
                            .flatMap(actor -> {
                                // Inner flows are searched recursively
                                if (compareType(actor, "InnerFlowAsync")) {
                                    // An inner flow whose name cannot be resolved to a constant
                                    // adds no actors.
                                    return getInnerFlow(actor, bfFactory)
                                            .map(innerFlow -> loadToTableActor(innerFlow, bfFactory, actorNameComparator).stream())
                                            .orElseGet(Stream::empty);
                                } else {
                                    // Each actor keeps the model and name of the flow it was found
                                    // in, which for inner flows is the inner flow, not the outer
                                    // one.
                                    return Stream.of(new FlowActor(model, actor, flow.getFlowName()));
                                }
                            })
                            .filter(a -> actorNameComparator.test(a.actor.name()))
                            .filter(a -> compareType(a.actor, "DbLoad") || compareType(a.actor, "DbCommand"))
                            .filter(a -> a.actor.type().inputs()
                                    .filter(p -> "interface".equals(p.name()))
                                    .anyMatch(p -> "fabric".equals(p.constValue())))
                            .toList();
                });
            } finally {
                com.jaltenor.fabric.common.Util.safeClose(flow);
            }
        }

        public static class FlowActor {
            public final Model model;
            private final Model.Actor actor;
            public final String flowName;

            public FlowActor(Model model, Model.Actor actor, String flowName) {
                this.model = model;
                this.actor = actor;
                this.flowName = flowName;
            }

            public Model.Actor getActor() {
                return actor;
            }
        }

        /**
         * Returns empty when there is no "flowName" input, its value is linked rather than constant,
         * or its constant is null, because Optional.map drops null results.
         */
        private static Optional<Broadway.Flow> getInnerFlow(Model.Actor actor, Function<String, Broadway.Flow> bfFactory) {
            return actor.type().inputs()
                    .filter(i -> i.name().equals("flowName"))
                    .findAny()
                    .map(Model.Actor.Param::constValue)
                    .filter(v -> v != Model.Actor.Param.NO_CONST_VALUE)
                    .map(Objects::toString)
                    .map(bfFactory);
        }

        // Matches either the actor's own type or its parent type
        private static boolean compareType(Model.Actor actor, String value) {
            String v = com.jaltenor.fabric.common.Util.def(value, "");
            return (v.equals(actor.type().name()) || v.equals(actor.type().parentType()));
        }
    }

    public record LoadToTableActorDictionary(Model model, Model.Actor actor, String flowName) {
        /**
         * Works in two passes, and their order matters: the second pass skips any field that the
         * first pass already linked. Example: if input CUST_ID is wired directly to a query and
         * "params" is wired to a query whose result has CUST_ID and NAME, only NAME is added by
         * the second pass.
         */
        public Set<ActorLink> explore() {
            Set<ActorLink> links = new HashSet<>();
            // Every input other than "params" becomes a from port, paired with each upstream
            // source port that exploreConnections finds for it.
            actor.type().inputs()
                    .filter(p -> !"params".equals(p.name()))
                    .map(p -> new PortLink(actor, p.name()))
                    .map(fromLink -> exploreConnections(actor, fromLink.port)
                            .stream()
                            .map(conn -> new ActorLink(fromLink, new PortLink(conn.to().actor(), conn.to().port()))).toList())
                    .flatMap(Collection::stream)
                    .filter(al -> al.to != null)
                    .forEach(links::add);

            // Fields of the source actor's result that are not linked explicitly are linked through "params"
            actor.type().inputs()
                    .filter(p -> "params".equals(p.name()))
                    .findAny()
                    .map(param -> {
                        // Takes any one upstream source connection of "params" and looks its actor
                        // up again by name. If there is none, nothing is added.
                        Model.Actor sourceActor = exploreConnections(actor, param.name())
                                .stream().findAny().flatMap(al -> model().findActor(al.to.actor.name()))
                                .orElse(null);
                        if (sourceActor != null) {
                            // Uses the field names of the source actor's "result" output, reading
                            // through array item schemas until a schema with properties is found.
                            Properties sourceProps = sourceActor.type().outputs()
                                    .filter(op -> op.name().equals("result"))
                                    .map(op -> propsFromSchema(op.schema()))
                                    .filter(Objects::nonNull).findFirst().orElse(null);

                            if (sourceProps != null) {
                                return sourceProps.keySet()
                                        .stream()
                                        .filter(sp -> links.stream()
                                                .noneMatch(al -> sp.equals(al.from.port)))
                                        .map(sp -> new ActorLink(new PortLink(actor, sp), new PortLink(sourceActor, sp)))
                                        .collect(Collectors.toSet());
                            }
                        }
                        // Returning null leaves the Optional empty, so ifPresent adds nothing.
                        return null;
                    }).ifPresent(links::addAll);
            return links;
        }

        /**
         * Recurses through items until a schema with properties is found, and returns null when
         * the chain ends without one.
         */
        private static Properties propsFromSchema(Schema schema) {
            if (schema == null)
                return null;
            if (schema.properties() != null)
                return schema.properties();
            else
                return propsFromSchema(schema.items());
        }

        /**
         * Returns links whose from is null and whose to is the upstream source actor and port;
         * callers read only the to end. Connections that come straight from flowArgs are skipped,
         * and the connection stream is closed by try-with-resources.
         */
        private List<ActorLink> exploreConnections(Model.Actor actor, String port) {
            try (Stream<Model.Connection> dc = com.jaltenor.fabric.common.Util.rte(() -> model().connectionsTo(actor.name(), port))) {
                return dc.map(connection -> {
                    if ("flowArgs".equals(connection.left().actor())) {
                        return null;
                    } else {
                        return findSourceDbQueryConnection(connection);
                    }
                }).filter(Objects::nonNull)
                        .flatMap(Collection::stream)
                        .map(conn -> new ActorLink(null, new PortLink(findActor(conn.left().actor()), name(conn.left())))).toList();
            }
        }

        // Walks upstream until a SourceDbQuery or DbCommand actor is reached
        private List<Model.Connection> findSourceDbQueryConnection(Model.Connection connection) {
            // Walks upstream through every input of each intermediate actor, ignoring flowArgs,
            // and collects every connection that leaves a SourceDbQuery or DbCommand actor. An
            // actor that has no inputs and is not a source gives an empty list.
            Model.Actor leftActor = findActor(connection.left().actor());
            if (BFMapObjectDictionary.compareType(leftActor, "SourceDbQuery") || BFMapObjectDictionary.compareType(leftActor, "DbCommand")) {
                return Collections.singletonList(connection);
            }
            return leftActor.type().inputs().flatMap(param -> model.connectionsTo(leftActor.name(), param.name()))
                    .filter(c -> !"flowArgs".equals(c.left().actor()))
                    .map(this::findSourceDbQueryConnection).flatMap(Collection::stream)
                    .toList();
        }

        /**
         * For a "result" port the field path is used in place of the port name, which requires the
         * port to be an ActorConnectionPoint.
         */
        private static String name(Model.Connection.Port port) {
            if (port.name().equals("result")) {
                return ((ActorConnectionPoint) port).getPath();
            } else return port.name();
        }

        /**
         * Throws DataCatalogException naming the flow and the actor when the actor is absent from
         * the model.
         */
        Model.Actor findActor(String actor) {
            return model().findActor(actor)
                    .orElseThrow(() -> new DataCatalogException(String.format("Actor %s/%s not found", flowName, actor)));
        }

        public record ActorLink(PortLink from, PortLink to) {
        }

        public record PortLink(Model.Actor actor, String port) {
        }
    }
}
