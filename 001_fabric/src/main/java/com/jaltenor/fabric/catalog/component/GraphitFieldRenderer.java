/*
 * Routes a component parsed from one Graphit field into that field's scope. A SQL component is
 * rendered by SqlRenderer against the schemas visible from the scope, and the nodes it creates are
 * added to the scope. A non-SQL component only records its schema in the scope.
 */
package com.jaltenor.fabric.catalog.component;

import com.jaltenor.fabric.catalog.ProjectDictionary;
import com.jaltenor.fabric.catalog.SqlRenderer;
import com.jaltenor.fabric.catalog.model.DataNode;

class GraphitFieldRenderer implements ComponentRenderer {

    private final ProjectDictionary project;

    private final DataNode fieldNode;

    private final GraphitScope scope;

    public GraphitFieldRenderer(ProjectDictionary project, DataNode fieldNode, GraphitScope scope) {
        this.project = project;
        this.fieldNode = fieldNode;
        this.scope = scope;
    }

    @Override
    public void render(SqlComponent sqlComponent) {
        // getSchemas also includes the schemas recorded by every enclosing scope.
        new SqlRenderer(sqlComponent, project, scope.getSchemas(), fieldNode, scope::addNode).render();
    }

    @Override
    public void render(NonSqlComponent nonSqlComponent) {
        scope.addSchema(nonSqlComponent.getSchema());
    }
}
