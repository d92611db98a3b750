/*
 * Lists flows and actors either as one summary row per file or as one row per input and output
 * parameter. broadwayFlows reads and removes its named parameters, collects BroadwayLU entries
 * through list for each comma-separated name, and chooses the row shape from the Show mode and the
 * filters given. list decides which LU types to scan. loadStream filters file names by extension,
 * name and regex, loads each remaining model, and then filters by tag. A load failure becomes an
 * error entry rather than an exception. broadwayRow builds summary rows, while broadwayParams,
 * parseInput and parseOutput build parameter rows laid out like the SINGLE_COLUMN arrays.
 */
package com.jaltenor.fabric.session.command.list;

import com.jaltenor.broadway.metadata.Schema;
import com.jaltenor.broadway.model.Model;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.NamedParams;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import static com.jaltenor.fabric.common.Util.map;
import static java.util.Collections.unmodifiableCollection;
import static java.util.Comparator.comparing;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.joining;

class ListBroadway {
    static final ListBroadway INSTANCE = new ListBroadway();
    private ListBroadway() {}

    /**
     * The extension restricts which file names a mode accepts, and niceName is used only in the
     * "more than one" error. ALL and PROJECT_ALL have an empty extension, so every name passes.
     */
    enum Show {
        FLOW(".flow", "Flow"), ACTOR(".actor", "Actor"), ALL("", ""), CORE_ACTOR(".actor", "Core Actor"), PROJECT_ALL("", "");
        final String niceName;
        final String extension;

        Show(String extension, String niceName) {
            this.niceName = niceName;
            this.extension = extension;
        }

        /**
         * For example, ACTOR accepts "x.actor" and rejects "x.flow", while ALL accepts both.
         */
        public boolean filter(String s) {
            return Util.isEmpty(extension) || s.endsWith(extension);
        }
    }

    FabricResult broadwayFlows(NamedParams params) {
        final String luFilter = params.removeString("LU_NAME");
        // NAME takes precedence over FLOW; when NAME is given, FLOW is neither read nor removed.
        final String name = params.contains("NAME") ? params.removeString("NAME") : params.removeString("FLOW");
        // SHOW is upper-cased before parsing, so "actor" selects ACTOR. An absent SHOW means FLOW.
        final Show show = ofNullable(params.removeString("SHOW"))
                .map(String::toUpperCase)
                .map(s -> Util.parseEnum(Show.class, s))
                .orElse(Show.FLOW);
        List<String> tag = params.listOfStrings("TAG");
        params.remove("TAG");
        String regex = params.removeString("FILTER");

        List<BroadwayLU> bways = new ArrayList<>();

        // Each comma-separated name runs its own lookup and the results are concatenated; for
        // example, "a,b" calls list twice.
        if (name != null) {
            for (String n : name.split(",")) {
                List<BroadwayLU> res = list(luFilter, n, regex, show, tag).toList();

                if (!res.isEmpty()) bways.addAll(res);
            }
        } else {
            List<BroadwayLU> res = list(luFilter, name, regex, show, tag).toList();
            if (!res.isEmpty()) bways.addAll(res);
        }

        // Every mode fails with NoSuchElementException when nothing matched.
        if (bways.isEmpty())
            throw new NoSuchElementException("No results found for the given input");

        // ALL always yields summary rows, whatever LU or name filters were given.
        if (show == Show.ALL) {
            return FabricResult.simple(ALL_COLUMN_NAMES, ALL_COLUMN_TYPES,
                    FabricResult.sortByFirstThenSecond(bways.stream().map(this::broadwayRow)));
        }

        if (show == Show.PROJECT_ALL) {
            return FabricResult.simple(SINGLE_COLUMN_NAMES, SINGLE_COLUMN_TYPES, bways.stream()
                    .map(this::broadwayParams)
                    .flatMap(Collection::stream)
                    .toList());
        }

        // Parameter rows are produced only when both an LU and a name are given; otherwise summary
        // rows are produced. With a single name, more than one match is an error, e.g. "More than
        // one Flow found for name x". With several names, every match contributes parameter rows
        // and this check is not made.
        if (!Util.isEmpty(luFilter) && !Util.isEmpty(name)) {
            if (name.contains(",")) {
                return FabricResult.simple(SINGLE_COLUMN_NAMES, SINGLE_COLUMN_TYPES, bways.stream()
                        .map(this::broadwayParams)
                        .flatMap(Collection::stream)
                        .toList());
            } else {
                if (bways.size() > 1) {
                    throw new IllegalArgumentException(String.format("More than one %s found for name %s", show.niceName, name));
                }
                return FabricResult.simple(SINGLE_COLUMN_NAMES, SINGLE_COLUMN_TYPES, broadwayParams(bways.get(0)));
            }
        } else {
            return FabricResult.simple(ALL_COLUMN_NAMES, ALL_COLUMN_TYPES,
                    FabricResult.sortByFirstThenSecond(bways.stream().map(this::broadwayRow)));
        }
    }

    private Stream<BroadwayLU> list(String luFilter, String nameFilter, String regexFilter, Show show, List<String> tagFilter) {
        // CORE_ACTOR ignores luFilter, reads core actors from the first LU type in
        // Fabric.luTypeList, and labels them "core_actor" in the LU column. With no LU types the
        // result is empty.
        if (show == Show.CORE_ACTOR){
            return Fabric.luTypeList().stream().findFirst()
                    .map(Fabric::getTypeByName)
                    .map(luType -> loadStream(luType.broadwayFiles().coreActorsStream(), luType, "core_actor", nameFilter, regexFilter, show, tagFilter))
                    .orElseGet(Stream::empty);
        }
        // PROJECT_ALL scans the given LU, or the highest-versioned LU when none is given. It then
        // always appends that latest LU's core actors, even when a different LU was named.
        // Stream.ofNullable yields nothing when there are no LU types.
        if (show == Show.PROJECT_ALL) {
            final var latestLu = latestDeployedLu();
            final var luTypeStream = Util.isEmpty(luFilter) ? Stream.ofNullable(latestLu) : Stream.of(Fabric.getTypeByName(luFilter));
            final var loaded = luTypeStream
                    .flatMap(lu -> createBroadwayLUStream(lu, lu.luName, nameFilter, regexFilter, show, tagFilter, false));
            return Stream.concat(
                    loaded,
                    Optional.ofNullable(latestLu)
                            .map(luType -> loadStream(luType.broadwayFiles().coreActorsStream(), luType, "core_actor", nameFilter, regexFilter, show, tagFilter))
                            .orElseGet(Stream::empty));
        } else {
            final var luTypeStream = Util.isEmpty(luFilter) ? Fabric.luTypeList().stream().map(Fabric::getTypeByName) : Stream.of(Fabric.getTypeByName(luFilter));
            // Core actors are included among ACTOR results only when a name is being searched for.
            final boolean showCoreActors = show == Show.ACTOR && !Util.isEmpty(nameFilter);

            return luTypeStream.flatMap(lu -> createBroadwayLUStream(lu, lu.luName, nameFilter, regexFilter, show, tagFilter, showCoreActors));
        }
    }

    /**
     * Keeps the LU type with the greatest getVersion. Because of the <= comparison, a tie keeps
     * the one listed first. Returns null when there are no LU types.
     */
    private static LUType latestDeployedLu() {
        LUType latest = null;
        for (String lu : Fabric.luTypeList()) {
            final var luType = Fabric.getTypeByName(lu);
            if (latest != null && luType.getVersion() <= latest.getVersion()) {
                continue;
            }
            latest = luType;
        }
        return latest;
    }

    private Stream<BroadwayLU> createBroadwayLUStream(LUType luType, String luName, String nameFilter, String regexFilter, Show show, List<String> tagFilter, boolean showCoreActors) {
        return loadStream(luType.broadwayFiles().getFlows(nameFilter, showCoreActors, show.extension), luType, luName, nameFilter, regexFilter, show, tagFilter);
    }

    private Stream<BroadwayLU> loadStream(Stream<String> stream, LUType luType, String luName, String nameFilter, String regexFilter, Show show, List<String> tagFilter) {



        // The cheap name checks run before loadBroadwayLu, so only candidate files are opened. The
        // tag check needs the loaded model, so it comes last. Names with the editor temp prefix
        // are always excluded.
        return stream

                .filter(k -> !k.startsWith("__actor__editor__temp__"))
                .filter(show::filter)
                .filter(n -> nameFilter(n, nameFilter))
                .filter(n -> regexFilter(n, regexFilter))

                .map(s -> loadBroadwayLu(luType, luName, s))
                .filter(b -> tagFilter(b, tagFilter));
    }

    private static BroadwayLU loadBroadwayLu(LUType luType, String luName, String s) {
        // try-with-resources closes the flow once its model has been read.
        try (var flow = luType.broadwayFlow(s)) {
            final var model = flow.model();
            return new BroadwayLU(luName, s, model);
        } catch (Exception e) {
            return new BroadwayLU(luType, s, e.getMessage());
        }
    }

    /**
     * A name matches when it equals the filter either as is or without its .flow/.actor extension.
     * For example, filter "load" matches "load.flow".
     */
    private boolean nameFilter(String name, String filter) {
        if (Util.isEmpty(filter)) {
            return true;
        } else {
            if (name.equals(filter)) {
                return true;
            }
            return cleanExtension(name).equals(filter);
        }
    }

    /**
     * Only the last extension is removed: "a.b.flow" becomes "a.b", and "x.txt" is returned
     * unchanged.
     */
    private static String cleanExtension(String name) {
        if (name.endsWith(".flow") || name.endsWith(".actor")) {
            final var i = name.lastIndexOf('.');
            return name.substring(0, i);
        }
        return name;
    }

    private boolean regexFilter(String name, String regex) {
        if (Util.isEmpty(regex)) {
            return true;
        } else {
            // String.matches requires the whole cleaned name to match; for example, "load.*"
            // matches "loadData.flow" via "loadData".
            return cleanExtension(name).matches(regex);
        }
    }

    private boolean tagFilter(BroadwayLU blu, List<String> filter) {
        if (Util.isEmpty(filter))
            return true;

        return containsTag(blu, filter);
    }

    /**
     * One shared tag is enough. Error entries have no model and therefore no tags, so a tag filter
     * always drops them.
     */
    private boolean containsTag(BroadwayLU broadwayLU, List<String> filter){
        final var tags = ofNullable(broadwayLU.model).map(Model::tags).orElse(new String[0]);
        for (var tag : tags) {
            if (filter.contains(tag))
                return true;
        }
        return false;
    }

    private Object[] broadwayRow(BroadwayLU broadwayLU) {
        try {
            final var tags = tags(broadwayLU);
            final String description = description(broadwayLU);

            // For error entries, the error text goes in the input column and the output column is
            // left empty.
            if (broadwayLU.error != null) {
                return errorRow(broadwayLU, broadwayLU.error, tags, description);
            }

            // Hidden inputs are left out of the summary's input list; outputs are never filtered
            // this way.
            final var inputs = inputStream(broadwayLU).stream()
                    .filter(i -> notHidden(broadwayLU, i))
                    .map(Model.Connection::left)
                    .map(Model.Connection.Port::name)
                    .collect(joining(","));

            final var outputs = outputStream(broadwayLU).stream()
                    .map(Model.Connection::right)
                    .map(Model.Connection.Port::name)
                    .collect(joining(","));

            return new Object[]{broadwayLU.lut, broadwayLU.fileName, inputs, outputs, tags, description};
        } catch (Exception e) {
            return errorRow(broadwayLU, e.getMessage(), new String[0], "");
        }
    }

    private Object[] errorRow(BroadwayLU broadwayLU, String error, String[] tags, String description) {
        return new Object[]{broadwayLU.lut, broadwayLU.fileName, error, "", tags, description};
    }

    /**
     * Keeps the first connection per name in encounter order. For example, two connections whose
     * names are both "id" collapse to the first one.
     */
    private Collection<Model.Connection> distinct(Stream<Model.Connection> stream, Function<Model.Connection, String> func) {
        Map<String, Model.Connection> conns = new LinkedHashMap<>();
        stream.forEach(c -> {
            final var name = func.apply(c);
            if (conns.containsKey(name))
                return;
            conns.put(name, c);
        });
        return conns.values();
    }

    private Collection<Model.Connection> outputStream(BroadwayLU broadwayLU) {
        return broadwayLU.model == null ? Collections.emptyList() : distinct(broadwayLU.model.outputs(), c -> c.right().name());
    }

    private Collection<Model.Connection> inputStream(BroadwayLU broadwayLU) {
        return broadwayLU.model == null ? Collections.emptyList() : distinct(broadwayLU.model.inputs(), c -> c.left().name());
    }
    private String[] tags(BroadwayLU broadwayLU) {
        return ofNullable(broadwayLU.model).map(Model::tags).orElse(new String[0]);
    }
    private String description(BroadwayLU broadwayLU) {
        return ofNullable(broadwayLU.model).map(Model::description).orElse("");
    }


    /**
     * Inputs and outputs are merged and sorted on the first column, so "input" rows come before
     * "output" rows. List.sort is stable, so each group keeps its connection order.
     */
    private List<Object[]> broadwayParams(BroadwayLU broadwayLU) {
        final List<Object[]> params = new ArrayList<>();
        final var inputStream = inputStream(broadwayLU);

        inputStream
                .stream()
                .map(input -> parseInput(broadwayLU, input, unmodifiableCollection(inputStream)))
                .forEach(params::add);
        outputStream(broadwayLU)
                .stream()
                .map(output -> parseOutput(broadwayLU, output))
                .forEach(params::add);

        params.sort(comparing(o -> (String) o[0]));
        return params;
    }

    private Object[] parseOutput(BroadwayLU broadwayLU, Model.Connection output) {
        final var name = output.right().name();
        Model.Connection.Port left = output.left();
        final var parentName = broadwayLU.fileName;

        final var actor = left.actor();
        final var paramName = left.name();
        final Function<Model.Actor.Type, Stream<Model.Actor.Param>> mapper = Model.Actor.Type::outputs;
        final var optional = getParam(broadwayLU, actor, paramName, mapper);

        // When the actor or port is not found in the model, a placeholder row of type "any" with
        // empty details is returned.
        if (optional.isEmpty()) {
            return new Object[]{"output", name, "any", "", false, "", "", "{}", "{}", false, parentName};
        }

        final var param = optional.get();
        final var schema = param.schema();
        final var schemaType = getSchemaType(schema);

        return new Object[]{"output", name, schemaType, String.valueOf(schema), false, "", param.remark(), "{}", "{}", false, parentName};
    }

    private Object[] parseInput(BroadwayLU broadwayLU, Model.Connection input, Collection<Model.Connection> inputStream) {
        final String name = input.left().name();
        final String parentName = broadwayLU.fileName;

        final Model.Connection.Port right = input.right();
        final var actor = right.actor();
        // This stream is lazy and is consumed once, in putExternalToContextMap.
        final var actorInputStream = inputStream
                .stream()
                .filter(e -> e.right().actor().equals(actor));

        final var paramName = right.name();
        final Function<Model.Actor.Type, Stream<Model.Actor.Param>> mapper = Model.Actor.Type::inputs;

        final var optional = getParam(broadwayLU, actor, paramName, mapper);
        if (optional.isEmpty()) {
            return new Object[]{"input", name, "any", "", false, "", "", "{}", "{}", false, parentName};
        }

        final var param = optional.get();
        final Schema schema = param.schema();
        final String schemaType = getSchemaType(schema);

        // The context is keyed by name. The flow input itself maps to {"self": port}; other ports
        // of the same actor may gain "const" or "external" entries. For example, input "id"
        // feeding port "key" starts as {"id": {"self": "key"}}.
        Map<String, Map<String, Object>> context = new HashMap<>();
        context.put(input.left().name(), map("self", right.name()));
        putConstToContextMap(broadwayLU, context, actor);
        putExternalToContextMap(broadwayLU, input, actorInputStream, context, actor);

        // The NO_CONST_VALUE sentinel is reported as a null default.
        final Object defaultValue = param.constValue() == Model.Actor.Param.NO_CONST_VALUE ? null : param.constValue();
        // The hidden column is the inverse of notHidden, and the editor is serialized to JSON.
        return new Object[]{"input", name, schemaType, schema + "", param.isMandatory(), defaultValue, param.remark(), Json.get().toJson(param.editor()), context, !notHidden(broadwayLU, input), parentName};
    }

    /**
     * Returns true only when the port is found on the actor's inputs and is not hidden, so an
     * unknown port counts as hidden.
     */
    private boolean notHidden(BroadwayLU broadwayLU, Model.Connection input) {
        final Model.Connection.Port right = input.right();
        final var actor = right.actor();
        final var paramName = right.name();
        final Function<Model.Actor.Type, Stream<Model.Actor.Param>> mapper = Model.Actor.Type::inputs;

        return getParam(broadwayLU, actor, paramName, mapper).filter(value -> !value.isHidden()).isPresent();
    }

    /**
     * Other flow inputs wired to the same actor, on ports the actor declares as inputs, are
     * recorded under the port name as "external" with the flow input's name. The identity check
     * skips the input currently being described.
     */
    private void putExternalToContextMap(BroadwayLU broadwayLU, Model.Connection input, Stream<Model.Connection> actorInputStream, Map<String, Map<String, Object>> context, String actor) {
        final var actorParams = findInputs(broadwayLU, actor).map(Model.Actor.Param::name).toList();
        actorInputStream
                .filter(e -> e != input && actorParams.contains(e.right().name()))
                .forEach(e -> context.computeIfAbsent(e.right().name(), s -> new HashMap<>()).put("external", e.left().name()));
    }

    /**
     * Every actor input with a real constant is recorded under its own name as "const", whether or
     * not it is wired.
     */
    private void putConstToContextMap(BroadwayLU broadwayLU, Map<String, Map<String, Object>> context, String actor) {
        findInputs(broadwayLU, actor)
                .filter(e -> e.constValue() != null && e.constValue() != Model.Actor.Param.NO_CONST_VALUE)
                .forEach(v -> context.computeIfAbsent(v.name(), s -> new HashMap<>()).put("const", v.constValue()));
    }

    /**
     * Dereferences the model directly. It is reached only through parseInput, which runs only for
     * entries that have a model, because inputStream is empty otherwise.
     */
    private Stream<Model.Actor.Param> findInputs(BroadwayLU broadwayLU, String actor) {
        return broadwayLU
                .model
                .findActor(actor)
                .map(Model.Actor::type)
                .map(Model.Actor.Type::inputs)
                .orElseGet(Stream::empty);
    }

    /**
     * Summary rows from broadwayRow and errorRow have six elements, matching these columns in
     * order.
     */
    static final String[] ALL_COLUMN_NAMES = new String[]{"LUType", "Flow", "Input Params", "Output Params", "Tags", "Description"};
    private static final Type[] ALL_COLUMN_TYPES = new Type[]{String.class, String.class, String.class, String.class, String[].class, String.class};
    /**
     * Rows from parseInput and parseOutput have eleven elements in this order; changing either
     * side needs the other changed too.
     */
    private static final String[] SINGLE_COLUMN_NAMES = new String[]{"param", "name", "type", "schema", "mandatory", "default", "remark", "editor", "context", "hidden", "object_name"};
    private static final Type[] SINGLE_COLUMN_TYPES = new Type[]{String.class, String.class, String.class, Object.class, boolean.class, Object.class, String.class, Map.class, Map.class, Boolean.class, String.class};

    private String getSchemaType(Schema schema) {
        // A missing schema or schema type is reported as "any".
        return schema == null || schema.type() == null ? "any" : schema.type().name();
    }

    /**
     * Looks up the actor by name, streams its parameters through the mapper (inputs or outputs),
     * and returns the first one with the given name. The result is empty when the actor is absent.
     */
    private Optional<Model.Actor.Param> getParam(BroadwayLU broadwayLU, String actor, String paramName, Function<Model.Actor.Type, Stream<Model.Actor.Param>> mapper) {
        return broadwayLU.model.findActor(actor)
                .map(Model.Actor::type)
                .map(mapper)
                .orElse(Stream.empty())
                .filter(i -> i.name().equals(paramName))
                .findFirst();
    }

    /**
     * Holds either a loaded model, or an error message with a null model. The error constructor
     * takes the LU name from the LUType.
     */
    static class BroadwayLU {
        public BroadwayLU(String lut, String fileName, Model model) {
            this.lut = lut;
            this.fileName = fileName;
            this.model = model;
        }

        public BroadwayLU(LUType lut, String flowName, String error) {
            this.lut = lut.luName;
            this.fileName = flowName;
            this.model = null;
            this.error = error;
        }

        String lut;
        String fileName;
        Model model;
        String error;
    }

    private static final Log log = Log.a(ListBroadway.class);
}
