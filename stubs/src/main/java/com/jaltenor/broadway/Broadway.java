// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway;

import com.jaltenor.broadway.exception.BroadwayException;
import com.jaltenor.broadway.metadata.ActorDefinition;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.broadway.model.FlowDefinition;
import com.jaltenor.broadway.model.LocalFlow;
import com.jaltenor.broadway.model.Model;
import com.jaltenor.broadway.repository.AbstractServiceRepository;
import com.jaltenor.broadway.repository.BuiltinActors;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.io.IoProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The flow engine: creates runnable flows by name. Flow ({@code .flow}) and actor ({@code .actor})
 * files are looked up first in the engine's own files (an LU's Broadway folder), then in the
 * repositories that services register as {@link AbstractServiceRepository} (java.util.ServiceLoader,
 * through the thread's context class loader), then among the engine's built-in actors; an actor
 * type may also be a bare Java class name. An actor file may be run as a flow of that one actor.
 */
public class Broadway {
    private static final String FLOW = ".flow";
    private static final String ACTOR = ".actor";

    private final FileSource files;
    private static volatile Debugger debugger;

    /**
     * An engine with no files of its own: only the service repositories and the built-ins.
     */
    public Broadway() {
        this(FileSource.NONE);
    }

    /**
     * An engine over the flow and actor files of a folder.
     */
    public Broadway(Path folder) {
        this(FileSource.folder(folder));
    }

    public Broadway(FileSource files) {
        this.files = files;
    }

    /**
     * Creates the flow of the given name, ready to be run with {@link Flow#act}. The name is a file
     * name ("a.flow", "b.actor") or a flow name without extension.
     */
    public Flow createFlow(String flowName) throws BroadwayException {
        if (flowName == null || flowName.isEmpty()) throw new BroadwayException("Flow name is empty");
        if (flowName.endsWith(ACTOR)) {
            return new LocalFlow(this, FlowDefinition.ofActor(actorType(flowName)));
        }
        String name = flowName.endsWith(FLOW) ? flowName.substring(0, flowName.length() - FLOW.length()) : flowName;
        Optional<String> text = read(name + FLOW);
        if (text.isEmpty()) throw new BroadwayException("Flow " + flowName + " not found");
        return new LocalFlow(this, FlowDefinition.parse(name, text.get(), this::actorType));
    }

    /**
     * Creates a flow that resumes from a state its run reported at a recovery point.
     */
    public Flow recoverFlow(String state) throws BroadwayException {
        Map<String, Object> s;
        try {
            s = Json.get().fromJson(state);
        } catch (RuntimeException e) {
            throw new BroadwayException("Bad recovery state: " + e.getMessage(), e);
        }
        if (s == null || s.get("flow") == null) throw new BroadwayException("Bad recovery state: no flow");
        return ((LocalFlow) createFlow(ParamConvertor.toString(s.get("flow")))).resume(s);
    }

    /**
     * The actor type of the given name (with or without ".actor").
     */
    public ActorDefinition actorType(String typeName) throws BroadwayException {
        String name = typeName.endsWith(ACTOR) ? typeName.substring(0, typeName.length() - ACTOR.length()) : typeName;
        Optional<String> text = read(name + ACTOR);
        if (text.isPresent()) return ActorDefinition.parse(name, text.get(), this::actorType);
        Optional<ActorDefinition> builtin = BuiltinActors.get(name);
        if (builtin.isPresent()) return builtin.get();
        if (name.contains(".")) return ActorDefinition.ofClass(name);
        throw new BroadwayException("Actor " + typeName + " not found");
    }

    /**
     * The names of the engine's own flow and actor files.
     */
    public Stream<String> files() {
        try {
            return files.names();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public boolean contains(String fileName) {
        return files().anyMatch(fileName::equals);
    }

    /**
     * The core actors every engine offers: the built-in actors and the actors of the service
     * repositories, as "Name.actor".
     */
    public static Stream<String> coreActors() {
        List<String> names = new ArrayList<>(BuiltinActors.names().map(n -> n + ACTOR).toList());
        for (AbstractServiceRepository r : AbstractServiceRepository.all()) {
            r.getFilesList("actor", false).values().forEach(l -> l.forEach(f -> names.add(f.getName())));
        }
        return names.stream().distinct();
    }

    private Optional<String> read(String fileName) throws BroadwayException {
        try {
            Optional<String> own = files.read(fileName);
            if (own.isPresent()) return own;
        } catch (IOException e) {
            throw new BroadwayException("Cannot read " + fileName + ": " + e.getMessage(), e);
        }
        for (AbstractServiceRepository r : AbstractServiceRepository.all()) {
            Optional<String> text = r.read(fileName);
            if (text.isPresent()) return text;
        }
        return Optional.empty();
    }

    /**
     * Sets the host's debugger, told of every flow run's stages and actors; null for none.
     */
    public static void debugger(Debugger d) {
        debugger = d;
    }

    /**
     * Tells the host's debugger, if any, that a flow run came to a point: the flow name, the
     * stage name (at the start of a stage) or "stage.actor" (before an actor runs), and the data
     * there, made when the debugger asks for it. The debugger may hold the running thread there.
     */
    public static void reached(String flowName, String point, Supplier<Object> data) {
        Debugger d = debugger;
        if (d != null) d.reached(flowName, point, data);
    }

    /**
     * The host's debugger: told of each point a flow run comes to.
     */
    public interface Debugger {
        void reached(String flowName, String point, Supplier<Object> data);
    }

    /**
     * Where an engine reads its own flow and actor files.
     */
    public interface FileSource {
        FileSource NONE = new FileSource() {
            @Override
            public Stream<String> names() {
                return Stream.empty();
            }

            @Override
            public Optional<String> read(String name) {
                return Optional.empty();
            }
        };

        /**
         * The file names, with their extensions.
         */
        Stream<String> names() throws IOException;

        /**
         * The text of the file, if there is one of that name.
         */
        Optional<String> read(String name) throws IOException;

        /**
         * The .flow and .actor files directly in a folder; a missing folder has none.
         */
        static FileSource folder(Path folder) {
            return new FileSource() {
                @Override
                public Stream<String> names() throws IOException {
                    if (!Files.isDirectory(folder)) return Stream.empty();
                    try (Stream<Path> s = Files.list(folder)) {
                        return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(FLOW) || n.endsWith(ACTOR)).sorted().toList().stream();
                    }
                }

                @Override
                public Optional<String> read(String name) throws IOException {
                    Path p = folder.resolve(name);
                    if (name.contains("/") || name.contains("\\") || !Files.isRegularFile(p)) return Optional.empty();
                    return Optional.of(Files.readString(p, StandardCharsets.UTF_8));
                }
            };
        }
    }

    /**
     * A runnable flow. Closing it releases the actors it created.
     */
    public interface Flow extends AutoCloseable {

        /**
         * Runs the flow once with the given input and returns its output fields.
         */
        Data act(Data data, ExecutionContext executionContext) throws BroadwayException;

        /**
         * Aborts a running flow; force also interrupts actors that are blocked.
         */
        void abort(boolean force) throws BroadwayException;

        String getFlowName();

        /**
         * The static model of the flow: levels, stages, actors and connections.
         */
        Model model() throws BroadwayException;

        @Override
        void close();

        /**
         * What the host gives a flow run: the IO provider its actors open sessions with, and the
         * listener told the state of the run at each recovery point (none by default).
         */
        interface ExecutionContext {
            IoProvider ioProvider();

            default Consumer<String> recoveryListener() {
                return null;
            }
        }
    }
}
