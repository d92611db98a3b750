// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.model;

import com.jaltenor.broadway.metadata.Schema;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The static model of a flow: its levels (each a row of stages run in order), the actors in the
 * stages, and the connections between actor ports. The flow's own arguments appear as the ports of
 * the pseudo-actor "flowArgs": flow inputs are connections whose left side is flowArgs, flow
 * outputs are connections whose right side is flowArgs.
 */
public class Model {
    private static final String FLOW_ARGS = "flowArgs";

    private final List<Level> levels;
    private final List<Connection> connections;
    private final String[] tags;
    private final String description;

    public Model(List<Level> levels, List<Connection> connections, String[] tags, String description) {
        this.levels = levels;
        this.connections = connections;
        this.tags = tags;
        this.description = description;
    }

    public Stream<Level> levels() {
        return levels.stream();
    }

    public Optional<Actor> findActor(String name) {
        return levels().flatMap(Level::stages).flatMap(Stage::actors).filter(a -> Objects.equals(a.name(), name)).findFirst();
    }

    /**
     * The connections that feed the given input port of the given actor.
     */
    public Stream<Connection> connectionsTo(String actorName, String port) {
        return connections.stream().filter(c -> Objects.equals(c.right().actor(), actorName) && Objects.equals(c.right().name(), port));
    }

    /**
     * The flow inputs: connections from flowArgs to an actor input.
     */
    public Stream<Connection> inputs() {
        return connections.stream().filter(c -> FLOW_ARGS.equals(c.left().actor()));
    }

    /**
     * The flow outputs: connections from an actor output to flowArgs.
     */
    public Stream<Connection> outputs() {
        return connections.stream().filter(c -> FLOW_ARGS.equals(c.right().actor()));
    }

    public String[] tags() {
        return tags;
    }

    public String description() {
        return description;
    }

    /**
     * A row of stages.
     */
    public interface Level {
        Stream<Stage> stages();
    }

    /**
     * A stage: the actors that run together in it.
     */
    public interface Stage {
        Stream<Actor> actors();
    }

    /**
     * An actor placed in a stage.
     */
    public interface Actor {
        String name();

        Type type();

        /**
         * The actor's type: its name, the type it inherits from, and its declared ports.
         */
        interface Type {
            String name();

            String parentType();

            Stream<Param> inputs();

            Stream<Param> outputs();
        }

        /**
         * A declared input or output port.
         */
        interface Param {
            /**
             * The constValue of a port that has no constant.
             */
            Object NO_CONST_VALUE = new Object();

            String name();

            Object constValue();

            Schema schema();

            String remark();

            boolean isMandatory();

            boolean isHidden();

            /**
             * The editor description of the port, serializable to JSON.
             */
            Object editor();
        }
    }

    /**
     * A link from an output port (left) to an input port (right).
     */
    public interface Connection {
        Port left();

        Port right();

        /**
         * One end of a connection: the actor name and its port name.
         */
        interface Port {
            String actor();

            String name();
        }
    }
}
