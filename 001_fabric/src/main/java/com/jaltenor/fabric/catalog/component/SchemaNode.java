/*
 * Catalog node for an interface's schema. It always has an "interface" property naming the
 * interface. For sqlite-style interfaces it also has a "database" property with the interface's
 * schema value. It has one CONTAINED link to the node identified by the interface name.
 */
package com.jaltenor.fabric.catalog.component;

import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.fabric.catalog.LinkTypes;
import com.jaltenor.fabric.catalog.NodeTypes;
import com.jaltenor.fabric.catalog.model.DataLink;
import com.jaltenor.fabric.catalog.model.DataNode;
import com.jaltenor.fabric.common.Util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class SchemaNode extends DataNode {

    public SchemaNode(Id id, SourceInterface iface, boolean isSqlite) {
        super(id, NodeTypes.SCHEMA, propsSchema(iface, isSqlite), links(iface));
    }

    private static Map<String, Property> propsSchema(SourceInterface iface, boolean isSqlite) {
        Map<String, Property> props = Util.map("interface", Property.property("interface", iface.name(), null)
        );
        // The flag comes from the caller, and SourceObjectsRenderer passes iface.isSqlite().
        if (isSqlite) {
            props.put("database", Property.property("database", iface.schema(), null));
        }
        return props;
    }

    private static Set<DataLink> links(SourceInterface iface) {
        // The link target is given as an id supplier that returns the interface name.
        return Collections.singleton(com.jaltenor.fabric.catalog.Util.link(LinkTypes.CONTAINED, iface::name));
    }
}
