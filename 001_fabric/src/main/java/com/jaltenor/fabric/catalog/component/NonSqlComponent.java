/*
 * Component for a non-SQL GET statement. It carries the query as its name and the schema it reads
 * from; id, type and properties are null, and build dispatches to the renderer's non-SQL overload.
 */
package com.jaltenor.fabric.catalog.component;

import java.util.Map;

final class NonSqlComponent implements Component {

    private final String query;
    private final String schema;

    public NonSqlComponent(String query, String schema) {
        this.query = query;
        this.schema = schema;
    }

    @Override
    public String name() {
        return query;
    }

    @Override
    public String id() {
        return null;
    }

    @Override
    public String type() {
        return null;
    }

    @Override
    public Map<String, Object> properties() {
        return null;
    }

    @Override
    public void build(ComponentRenderer renderer) {
        renderer.render(this);
    }

    public String getSchema() {
        return schema;
    }

}
