/*
 * Wraps a source database interface as an INTERFACE catalog node whose properties are its
 * connection details, and builds a chain of canonical ids beneath it. The node's own canonical id
 * places an INTERFACE token under the project's id. sourceSchemaId, sourceTableId and
 * sourceColumnId each encode their own token under the canonical id of the level above. A column
 * id is therefore built from its table, the table from its schema, and the schema from the
 * interface and project.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.fabric.catalog.Util.IdToken;
import com.jaltenor.fabric.catalog.component.SourceInterface;
import com.jaltenor.fabric.catalog.model.DataNode;

import java.util.Map;

import static com.jaltenor.fabric.catalog.NodeTypes.INTERFACE;
import static com.jaltenor.fabric.catalog.NodeTypes.INTERFACE_COLUMN;
import static com.jaltenor.fabric.catalog.NodeTypes.INTERFACE_SCHEMA;
import static com.jaltenor.fabric.catalog.NodeTypes.INTERFACE_TABLE;
import static com.jaltenor.fabric.catalog.Util.encodeId;
import static com.jaltenor.fabric.common.Util.def;
import static com.jaltenor.fabric.common.Util.map;
import static java.util.Collections.singletonList;

class InterfaceNode extends DataNode {
    private final ProjectDictionary projectNode;
    private final SourceInterface iface;


    public InterfaceNode(SourceInterface iface, ProjectDictionary projectNode) {
        // Passes the interface name as a supplier, the INTERFACE type and the connection
        // properties that props computes once from the interface.
        super(iface::name, NodeTypes.INTERFACE, props(iface));
        this.iface = iface;
        this.projectNode = projectNode;
    }

    @Override
    public String getCanonicalId() {
        return Util.encodeId(projectNode.getId(), singletonList(IdToken.of(INTERFACE.name(), getId())));
    }

    SourceInterface getIface() {
        return iface;
    }

    /**
     * Each string field falls back to an empty string through def. A port that is not positive,
     * such as the -1 that ProjectDictionary.convert uses for an unset port, is stored as an empty
     * string, so all six keys are always present.
     */
    private static Map<String, Property> props(SourceInterface iface) {
        return map(
                "host", def(iface.dbHost(), ""),
                "port", iface.dbPort() > 0 ? iface.dbPort() : "",
                "user", def(iface.dbUser(), ""),
                "Connection String", def(iface.connString(), ""),
                "Scheme", def(iface.schema(), ""),
                "driver", def(iface.driver(), "")
        );
    }

    Id sourceSchemaId(String schema) {
        // The interface's canonical id is computed once here and captured, so the returned Id
        // reuses it on each call.
        var ci = getCanonicalId();
        return new Id() {
            @Override
            public String getId() {
                return schema;
            }

            @Override
            public String getCanonicalId() {
                return encodeId(ci, singletonList(IdToken.of(INTERFACE_SCHEMA.name(), schema)));
            }
        };
    }

    Id sourceTableId(String table, String schema) {
        return new Id() {
            @Override
            public String getId() {
                return table;
            }

            @Override
            public String getCanonicalId() {
                // Rebuilds the schema id on each call, so for schema "s" and table "t" the table
                // token is encoded under the schema id, which sits under the interface id.
                return encodeId(sourceSchemaId(schema).getCanonicalId(), singletonList(IdToken.of(INTERFACE_TABLE.name(), table)));
            }
        };
    }

    Id sourceColumnId(String column, String schema, String table) {
        return new Id() {
            @Override
            public String getId() {
                return column;
            }

            @Override
            public String getCanonicalId() {
                return encodeId(sourceTableId(table, schema).getCanonicalId(), singletonList(IdToken.of(INTERFACE_COLUMN.name(), column)));
            }
        };
    }
}
