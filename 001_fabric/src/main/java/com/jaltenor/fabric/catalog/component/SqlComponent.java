/*
 * Pairs a SQL statement's text, used as its name, with its SqlInfo analysis. The type is the name
 * of the SQL type, the id is null and the properties are empty. build calls the renderer's SQL
 * overload.
 */
package com.jaltenor.fabric.catalog.component;

import com.jaltenor.fabric.parser.analyzer.SqlInfo;

import java.util.Collections;
import java.util.Map;

/**
 * {@link Component} for a parsed SQL statement.
 */
public final class SqlComponent implements Component {

    private final String name;

    private final SqlInfo info;

    public SqlComponent(String name, SqlInfo info) {
        this.name = name;
        this.info = info;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String id() {
        return null;
    }

    @Override
    public String type() {
        // The type is taken from the analyzed statement, so info must not be null when type() is
        // called.
        return info.getType().name();
    }

    @Override
    public Map<String, Object> properties() {
        return Collections.emptyMap();
    }

    @Override
    public void build(ComponentRenderer renderer) {
        renderer.render(this);
    }

    public SqlInfo info() {
        return info;
    }
}
