// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.model;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.exception.AbortException;
import com.jaltenor.broadway.exception.BroadwayException;
import com.jaltenor.broadway.metadata.ActorDefinition;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A runnable instance of a {@link FlowDefinition}: runs the stages in order and, in each, its actors
 * in order, feeding each actor its constants, the flow inputs and the outputs of earlier actors.
 * Actor instances are created by class name (through the thread's context class loader) on first
 * use, kept for the later runs of this flow, and closed with it. The flow's own inputs are the
 * externals every actor sees.
 */
public class LocalFlow implements Broadway.Flow, Context {
    private static final Log log = Log.a(LocalFlow.class);
    private static final Object SKIP = new Object();

    private final Broadway broadway;
    private final FlowDefinition definition;
    private final Map<String, Actor> actors = new LinkedHashMap<>();
    private final List<Deferred> handedOut = new ArrayList<>();
    private volatile boolean aborted;
    private volatile Thread running;
    private ExecutionContext executionContext;
    private Map<String, Object> externals = Collections.emptyMap();
    private int resumeStage;
    private Map<String, Object> resumeInputs = Collections.emptyMap();
    private Map<String, Map<String, Object>> resumeValues = Collections.emptyMap();

    public LocalFlow(Broadway broadway, FlowDefinition definition) {
        this.broadway = broadway;
        this.definition = definition;
    }

    /**
     * Makes the next run resume from a state reported at a recovery point.
     */
    @SuppressWarnings("unchecked")
    public LocalFlow resume(Map<String, Object> state) {
        resumeStage = (int) ParamConvertor.toInteger(state.get("stage"));
        resumeInputs = (Map<String, Object>) ParamConvertor.toMap(state.get("inputs"));
        resumeValues = (Map<String, Map<String, Object>>) ParamConvertor.toMap(state.get("values"));
        return this;
    }

    @Override
    public synchronized Data act(Data data, ExecutionContext executionContext) throws BroadwayException {
        this.executionContext = executionContext;
        aborted = false;
        running = Thread.currentThread();
        Map<String, Object> inputs = new LinkedHashMap<>(resumeInputs);
        if (data != null) inputs.putAll(data.fields());
        externals = inputs;
        Map<String, Data> values = new HashMap<>();
        resumeValues.forEach((actor, ports) -> values.put(actor, dataOf(ports)));
        int start = resumeStage;
        resumeStage = 0;
        resumeInputs = Collections.emptyMap();
        resumeValues = Collections.emptyMap();
        try {
            for (int i = start; i < definition.stages.size(); i++) {
                FlowDefinition.StageDef stage = definition.stages.get(i);
                Broadway.reached(definition.name, stage.name, () -> plain(inputs));
                for (FlowDefinition.Node node : stage.nodes) {
                    values.put(node.name, run(stage.name + "." + node.name, node, inputs, values));
                }
                Consumer<String> listener = executionContext == null ? null : executionContext.recoveryListener();
                if (stage.recoveryPoint && listener != null) {
                    listener.accept(state(i + 1, inputs, values));
                }
            }
            Data result = Data.create();
            definition.outputs.forEach((name, link) -> result.put(name, handOut(value(link, inputs, values))));
            return result;
        } finally {
            running = null;
            Thread.interrupted();
        }
    }

    private Data run(String point, FlowDefinition.Node node, Map<String, Object> inputs, Map<String, Data> values) throws BroadwayException {
        checkAborted();
        Data in = Data.create();
        node.inputs().forEach(p -> {
            if (p.constValue() != Model.Actor.Param.NO_CONST_VALUE) in.put(p.name(), p.constValue());
        });
        node.links.forEach((port, link) -> {
            boolean given = FlowDefinition.FLOW_ARGS.equals(link.actor()) ? inputs.containsKey(link.port())
                    : values.containsKey(link.actor()) && values.get(link.actor()).fields().containsKey(link.port());
            if (given) in.put(port, value(link, inputs, values));
        });
        node.lists.forEach((port, items) -> {
            List<Object> list = new ArrayList<>();
            for (Object item : items) list.add(item instanceof FlowDefinition.Link l ? value(l, inputs, values) : item);
            in.put(port, list);
        });
        for (Model.Actor.Param p : node.inputs().toList()) {
            if (p.isMandatory() && in.get(p.name()) == null) {
                throw new BroadwayException("Flow " + definition.name + ": mandatory input " + p.name() + " of actor " + node.name + " is missing");
            }
        }
        Data out = Data.create();
        Broadway.reached(definition.name, point, () -> plain(in.fields()));
        checkAborted();
        try {
            actor(node).action(in, out, this);
        } catch (AbortException e) {
            throw e;
        } catch (Exception e) {
            if (aborted) throw new AbortException("Flow " + definition.name + " was aborted", false);
            throw new BroadwayException("Flow " + definition.name + ", actor " + node.name + ": " + Util.def(e.getMessage(), e.getClass().getSimpleName()), e);
        }
        return out;
    }

    private static Object value(FlowDefinition.Link link, Map<String, Object> inputs, Map<String, Data> values) {
        Object v = FlowDefinition.FLOW_ARGS.equals(link.actor()) ? inputs.get(link.port())
                : values.containsKey(link.actor()) ? values.get(link.actor()).get(link.port()) : null;
        if (link.path() == null || v == null) return v;
        if (v instanceof Map<?, ?> m) return m.get(link.path());
        // a path into a value of rows: the field of each row, as the rows are read
        Iterable<?> rows = ParamConvertor.toIterable(v);
        return (Iterable<Object>) () -> new java.util.Iterator<>() {
            final java.util.Iterator<?> it = rows.iterator();

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Object next() {
                return ParamConvertor.toMap(it.next()).get(link.path());
            }
        };
    }

    /**
     * A flow output of rows not yet read (an iterable that is no collection) is handed out as a
     * {@link Deferred}: the rows still stream to a caller that reads them while the flow is open,
     * and the rows nobody started to read are kept in memory when the flow closes.
     */
    private Object handOut(Object v) {
        if (!(v instanceof Iterable<?> it) || v instanceof Collection<?>) return v;
        Deferred d = new Deferred(it);
        synchronized (handedOut) {
            handedOut.add(d);
        }
        return d;
    }

    private Actor actor(FlowDefinition.Node node) throws BroadwayException {
        Actor actor = actors.get(node.name);
        if (actor == null) {
            actor = create(node.type);
            actors.put(node.name, actor);
        }
        return actor;
    }

    /**
     * Creates an actor of the type's class with its no-arg constructor, loaded through the thread's
     * context class loader (the engine cannot see the classes of the services that add actors).
     */
    public static Actor create(ActorDefinition type) throws BroadwayException {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> c = Class.forName(type.className(), true, loader != null ? loader : LocalFlow.class.getClassLoader());
            return (Actor) c.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new BroadwayException("Actor class " + type.className() + " of type " + type.name() + " not found", e);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new BroadwayException("Cannot create actor of type " + type.name() + ": " + e, e);
        }
    }

    private void checkAborted() throws AbortException {
        if (aborted) throw new AbortException("Flow " + definition.name + " was aborted", false);
    }

    /**
     * The state reported at a recovery point: the next stage, the flow inputs and the outputs of the
     * actors so far, as JSON. Rows not yet read (an iterable that is no collection) are read into a
     * list first, which the later actors then get; values that are not plain data (sessions, the
     * host's per-run objects) are not kept.
     */
    private String state(int nextStage, Map<String, Object> inputs, Map<String, Data> values) {
        Map<String, Object> vals = new LinkedHashMap<>();
        values.forEach((actor, out) -> {
            out.fields().replaceAll((port, v) -> {
                if (!(v instanceof Iterable<?> it) || v instanceof Collection<?>) return v;
                List<Object> rows = new ArrayList<>();
                it.forEach(r -> rows.add(r instanceof Map<?, ?> m ? new LinkedHashMap<>(m) : r));
                return rows;
            });
            vals.put(actor, plain(out.fields()));
        });
        return Json.get().toJson(Util.map("flow", definition.name, "stage", nextStage, "inputs", plain(inputs), "values", vals));
    }

    private static Object plain(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character || v instanceof java.util.Date) {
            return v;
        }
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> r = new LinkedHashMap<>();
            m.forEach((k, x) -> {
                Object p = plain(x);
                if (p != SKIP) r.put(ParamConvertor.toString(k), p);
            });
            return r;
        }
        if (v instanceof Collection<?> || (v.getClass().isArray() && !(v instanceof byte[]))) {
            List<Object> r = new ArrayList<>();
            for (Object x : ParamConvertor.toIterable(v)) {
                Object p = plain(x);
                if (p == SKIP) return SKIP;
                r.add(p);
            }
            return r;
        }
        return SKIP;
    }

    private static Data dataOf(Map<String, Object> fields) {
        Data d = Data.create();
        if (fields != null) d.fields().putAll(fields);
        return d;
    }

    @Override
    public void abort(boolean force) {
        aborted = true;
        Thread t = running;
        if (force && t != null) t.interrupt();
    }

    @Override
    public String getFlowName() {
        return definition.name;
    }

    @Override
    public Model model() {
        return definition.model();
    }

    /**
     * Closes the actors this flow created, the last created first.
     */
    @Override
    public void close() {
        synchronized (handedOut) {
            handedOut.forEach(Deferred::keep);
            handedOut.clear();
        }
        List<Actor> list = new ArrayList<>(actors.values());
        actors.clear();
        Collections.reverse(list);
        for (Actor a : list) {
            try {
                a.close();
            } catch (Exception e) {
                log.warn("Closing actor {} of flow {} failed: {}", a.getClass().getSimpleName(), definition.name, e.toString());
            }
        }
    }

    @Override
    public IoProvider ioProvider() {
        return executionContext == null ? null : executionContext.ioProvider();
    }

    @Override
    public boolean isAborted() {
        return aborted;
    }

    @Override
    public Map<String, Object> externals() {
        return externals;
    }

    @Override
    public String flowName() {
        return definition.name;
    }

    @Override
    public Broadway broadway() {
        return broadway;
    }

    /**
     * Rows handed out by a flow run, read from their source until the flow closes.
     */
    private static final class Deferred implements Iterable<Object> {
        private final Iterable<?> source;
        private List<Object> kept;
        private boolean started;

        Deferred(Iterable<?> source) {
            this.source = source;
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized java.util.Iterator<Object> iterator() {
            if (kept != null) return kept.iterator();
            started = true;
            return (java.util.Iterator<Object>) source.iterator();
        }

        synchronized void keep() {
            if (started || kept != null) return;
            List<Object> rows = new ArrayList<>();
            try {
                source.forEach(r -> rows.add(r instanceof Map<?, ?> m ? new LinkedHashMap<>(m) : r));
            } catch (RuntimeException e) {
                log.warn("Reading the rows of a closing flow failed: {}", e.toString());
            }
            kept = rows;
        }
    }
}
