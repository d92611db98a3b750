package com.jaltenor.cdbms.shared.trace;

/**
 * The kinds of work that can be traced. Each belongs to a category and is traced at a default
 * level unless a trace session asks for more.
 */
public enum Operation {
    sync(Category.SYNC, Level.INFO),
    scopeCommand(Category.SESSION, Level.INFO),
    deploy(Category.DEPLOY, Level.INFO),
    fabricCommand(Category.COMMAND, Level.INFO);

    /**
     * Groups of operations a trace session can select together.
     */
    public enum Category {
        SYNC, SESSION, DEPLOY, COMMAND
    }

    /**
     * Detail of a trace, from the least detailed.
     */
    public enum Level {
        INFO, VERBOSE
    }

    public final Category category;
    public final Level defaultLevel;

    Operation(Category category, Level defaultLevel) {
        this.category = category;
        this.defaultLevel = defaultLevel;
    }

    /**
     * A trace of this operation on a resource, e.g. an LU name or a command name.
     */
    public Trace trace(String resource) {
        return new Trace(this, resource, defaultLevel);
    }
}
