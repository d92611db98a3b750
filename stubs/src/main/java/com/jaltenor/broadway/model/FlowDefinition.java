// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.model;

import com.jaltenor.broadway.exception.BroadwayException;
import com.jaltenor.broadway.metadata.ActorDefinition;
import com.jaltenor.broadway.metadata.Param;
import com.jaltenor.broadway.metadata.Schema;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.ParamConvertor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A flow read from its {@code .flow} file, a JSON object:
 * <pre>{"description": "...", "tags": [...],
 *  "stages": [{"name": "...", "recoveryPoint": false,
 *              "actors": [{"name": "...", "type": "actor type", "inputs": {port: value}}]}],
 *  "outputs": {name: "Actor.port"}}</pre>
 * An input value is a constant, or {"link": "Actor.port"} for the output of an actor of an earlier
 * position, or {"link": "flowArgs.name"} for a flow input; "Actor.port.path" reads the field path
 * of each row of that port; a list may hold links among its constants; {"const": value} is a
 * constant that looks like a link. After a stage
 * marked recoveryPoint the run reports its state to the recovery listener of the host.
 */
public class FlowDefinition {
    static final String FLOW_ARGS = "flowArgs";

    final String name;
    final String description;
    final String[] tags;
    final List<StageDef> stages = new ArrayList<>();
    final Map<String, Link> outputs = new LinkedHashMap<>();

    private FlowDefinition(String name, String description, String[] tags) {
        this.name = name;
        this.description = description;
        this.tags = tags;
    }

    public static FlowDefinition parse(String name, String json, ActorDefinition.Resolver types) throws BroadwayException {
        Map<?, ?> m;
        try {
            m = Json.get().fromJson(json);
        } catch (RuntimeException e) {
            throw new BroadwayException("Flow " + name + " is not valid JSON: " + e.getMessage(), e);
        }
        if (m == null) throw new BroadwayException("Flow " + name + " is empty");
        List<String> tags = new ArrayList<>();
        ParamConvertor.toIterable(m.get("tags")).forEach(t -> tags.add(ParamConvertor.toString(t)));
        FlowDefinition flow = new FlowDefinition(name, ParamConvertor.toString(m.get("description")), tags.toArray(new String[0]));
        Map<String, Node> seen = new LinkedHashMap<>();
        for (Object s : ParamConvertor.toIterable(m.get("stages"))) {
            Map<?, ?> sm = ParamConvertor.toMap(s);
            StageDef stage = new StageDef(ParamConvertor.toString(sm.get("name")), ParamConvertor.toBool(sm.get("recoveryPoint")));
            for (Object a : ParamConvertor.toIterable(sm.get("actors"))) {
                Node node = flow.node(ParamConvertor.toMap(a), types, seen);
                stage.nodes.add(node);
                seen.put(node.name, node);
            }
            flow.stages.add(stage);
        }
        for (Map.Entry<?, ?> e : ParamConvertor.toMap(m.get("outputs")).entrySet()) {
            Object v = e.getValue() instanceof Map<?, ?> lm ? lm.get("link") : e.getValue();
            flow.outputs.put(ParamConvertor.toString(e.getKey()), flow.link(ParamConvertor.toString(v), "output " + e.getKey(), seen));
        }
        return flow;
    }

    /**
     * An actor type run as a flow: one stage with the actor alone, each input fed by the flow input
     * of its name (its constant stays when the input is not given), each output a flow output.
     */
    public static FlowDefinition ofActor(ActorDefinition type) {
        FlowDefinition flow = new FlowDefinition(type.name() + ".actor", type.remark(), type.tags());
        Node node = new Node(type.name(), type);
        type.inputs().keySet().forEach(p -> node.links.put(p, new Link(FLOW_ARGS, p, null)));
        type.outputs().keySet().forEach(p -> flow.outputs.put(p, new Link(node.name, p, null)));
        StageDef stage = new StageDef(type.name(), false);
        stage.nodes.add(node);
        flow.stages.add(stage);
        return flow;
    }

    private Node node(Map<?, ?> a, ActorDefinition.Resolver types, Map<String, Node> seen) throws BroadwayException {
        String actorName = ParamConvertor.toString(a.get("name"));
        if (actorName.isEmpty() || actorName.equals(FLOW_ARGS) || seen.containsKey(actorName)) {
            throw new BroadwayException("Flow " + name + ": missing or repeated actor name '" + actorName + "'");
        }
        Object typeName = a.get("type") != null ? a.get("type") : a.get("class");
        if (typeName == null) throw new BroadwayException("Flow " + name + ": actor " + actorName + " has no type");
        Node node = new Node(actorName, types.resolve(ParamConvertor.toString(typeName)));
        for (Map.Entry<?, ?> e : ParamConvertor.toMap(a.get("inputs")).entrySet()) {
            String port = ParamConvertor.toString(e.getKey());
            Object v = e.getValue();
            if (v instanceof Map<?, ?> vm && vm.size() == 1 && vm.containsKey("link")) {
                node.links.put(port, link(ParamConvertor.toString(vm.get("link")), actorName + "." + port, seen));
            } else if (v instanceof List<?> list && list.stream().anyMatch(FlowDefinition::isLink)) {
                List<Object> items = new ArrayList<>();
                for (Object item : list) {
                    items.add(isLink(item) ? link(ParamConvertor.toString(((Map<?, ?>) item).get("link")), actorName + "." + port, seen) : item);
                }
                node.lists.put(port, items);
            } else if (v instanceof Map<?, ?> vm && vm.size() == 1 && vm.containsKey("const")) {
                node.consts.put(port, vm.get("const"));
            } else {
                node.consts.put(port, v);
            }
        }
        return node;
    }

    private static boolean isLink(Object v) {
        return v instanceof Map<?, ?> m && m.size() == 1 && m.containsKey("link");
    }

    private Link link(String text, String where, Map<String, Node> seen) throws BroadwayException {
        String[] parts = text.split("\\.", 3);
        if (parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            throw new BroadwayException("Flow " + name + ": bad link '" + text + "' at " + where + ", expected Actor.port");
        }
        if (!parts[0].equals(FLOW_ARGS)) {
            Node from = seen.get(parts[0]);
            if (from == null) {
                throw new BroadwayException("Flow " + name + ": " + where + " links to '" + parts[0] + "', which is no actor of an earlier position");
            }
            from.usedOutputs.add(parts[1]);
        }
        return new Link(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
    }

    /**
     * The static model: one level per stage, the actors with their types (constants applied) and
     * the connections, flow inputs from and flow outputs to "flowArgs".
     */
    public Model model() {
        List<Model.Level> levels = new ArrayList<>();
        List<Model.Connection> connections = new ArrayList<>();
        for (StageDef stage : stages) {
            Model.Stage st = () -> stage.nodes.stream().map(n -> n);
            levels.add(() -> Stream.of(st));
            for (Node n : stage.nodes) {
                n.links.forEach((port, l) -> connections.add(new Conn(new ActorConnectionPoint(l.actor, l.port, l.path), new ActorConnectionPoint(n.name, port, null))));
                n.lists.forEach((port, items) -> items.stream().filter(Link.class::isInstance).map(Link.class::cast).forEach(l ->
                        connections.add(new Conn(new ActorConnectionPoint(l.actor, l.port, l.path), new ActorConnectionPoint(n.name, port, null)))));
            }
        }
        outputs.forEach((out, l) -> connections.add(new Conn(new ActorConnectionPoint(l.actor, l.port, l.path), new ActorConnectionPoint(FLOW_ARGS, out, null))));
        return new Model(levels, connections, tags, description);
    }

    public String name() {
        return name;
    }

    /**
     * A link to an output port (with an optional path inside its value) or to a flow input.
     */
    record Link(String actor, String port, String path) {
    }

    record Conn(Model.Connection.Port left, Model.Connection.Port right) implements Model.Connection {
    }

    /**
     * A stage: its actors, run in order.
     */
    static final class StageDef {
        final String name;
        final boolean recoveryPoint;
        final List<Node> nodes = new ArrayList<>();

        StageDef(String name, boolean recoveryPoint) {
            this.name = name;
            this.recoveryPoint = recoveryPoint;
        }
    }

    /**
     * An actor placed in the flow: its type, its constant inputs and its links.
     */
    static final class Node implements Model.Actor {
        final String name;
        final ActorDefinition type;
        final Map<String, Object> consts = new LinkedHashMap<>();
        final Map<String, Link> links = new LinkedHashMap<>();
        /** Inputs given as a list of constants and links. */
        final Map<String, List<Object>> lists = new LinkedHashMap<>();
        final Set<String> usedOutputs = new HashSet<>();

        Node(String name, ActorDefinition type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public Model.Actor.Type type() {
            return new Model.Actor.Type() {
                @Override
                public String name() {
                    return type.name();
                }

                @Override
                public String parentType() {
                    return type.parentType();
                }

                @Override
                public Stream<Model.Actor.Param> inputs() {
                    return Node.this.inputs();
                }

                @Override
                public Stream<Model.Actor.Param> outputs() {
                    return Node.this.outputs();
                }
            };
        }

        /**
         * The declared inputs with the flow's constants applied, then the undeclared ports the flow
         * feeds.
         */
        Stream<Model.Actor.Param> inputs() {
            Map<String, Model.Actor.Param> ports = new LinkedHashMap<>();
            type.inputs().forEach((p, param) -> ports.put(p, consts.containsKey(p) ? param.withConst(consts.get(p)) : param));
            Set<String> extra = new LinkedHashSet<>(consts.keySet());
            extra.addAll(links.keySet());
            extra.addAll(lists.keySet());
            extra.stream().filter(p -> !ports.containsKey(p)).forEach(p ->
                    ports.put(p, new com.jaltenor.broadway.metadata.Param(p, consts.containsKey(p) ? consts.get(p) : Model.Actor.Param.NO_CONST_VALUE, Schema.parse(null), "", false, false, Map.of())));
            return ports.values().stream();
        }

        Stream<Model.Actor.Param> outputs() {
            Map<String, Model.Actor.Param> ports = new LinkedHashMap<>(type.outputs());
            usedOutputs.stream().filter(p -> !ports.containsKey(p)).forEach(p -> ports.put(p, new com.jaltenor.broadway.metadata.Param(p, Model.Actor.Param.NO_CONST_VALUE, Schema.parse(null), "", false, false, Map.of())));
            return ports.values().stream();
        }
    }
}
