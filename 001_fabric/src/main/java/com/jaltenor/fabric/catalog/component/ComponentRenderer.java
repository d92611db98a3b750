package com.jaltenor.fabric.catalog.component;

/**
 * Renders a parsed component.
 */
interface ComponentRenderer {
    /**
     * One overload per component type; Component.build chooses which one runs.
     */
    void render(SqlComponent sqlComponent);

    void render(NonSqlComponent nonSqlComponent);
}
