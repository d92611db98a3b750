// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.model;

/**
 * A connection end that can point inside a port's value: path names the field within the port
 * (for example a column of the rows of a "result" port).
 */
public class ActorConnectionPoint implements Model.Connection.Port {
    private final String actor;
    private final String name;
    private final String path;

    public ActorConnectionPoint(String actor, String name, String path) {
        this.actor = actor;
        this.name = name;
        this.path = path;
    }

    @Override
    public String actor() {
        return actor;
    }

    @Override
    public String name() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
