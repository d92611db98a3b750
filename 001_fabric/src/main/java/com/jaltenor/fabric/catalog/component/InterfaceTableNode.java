/*
 * Catalog node for a source table. It copies every property of its schema node, adds a "schema"
 * property holding the schema node's id, and links CONTAINED to the schema node.
 */
package com.jaltenor.fabric.catalog.component;

import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.impl.ConcreteNode;
import com.jaltenor.fabric.catalog.LinkTypes;
import com.jaltenor.fabric.catalog.NodeTypes;
import com.jaltenor.fabric.catalog.Util;
import com.jaltenor.fabric.catalog.model.DataNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InterfaceTableNode extends DataNode {

    public InterfaceTableNode(Id id, ConcreteNode schemaNode) {
        super(id, NodeTypes.INTERFACE_TABLE, props(schemaNode), Collections.singleton(Util.link(LinkTypes.CONTAINED, schemaNode)));
    }

    private static Map<String, Property> props(ConcreteNode schemaNode) {
        // The copy keeps the schema node's map unchanged; any existing "schema" key is overwritten
        // by the put below.
        Map<String, Property> props = new HashMap<>(schemaNode.propertyMap());
        props.put("schema", Property.property("schema", schemaNode.getId(), null));
        return props;
    }
}
