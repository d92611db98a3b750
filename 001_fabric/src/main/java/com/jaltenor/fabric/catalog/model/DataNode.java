/*
 * Catalog node that adds an id object, a node type and a set of outgoing links to the inherited
 * concrete node. The id string fills two constructor slots of the parent, with a fixed weight of 1
 * and a fixed "Crawler" source.
 */
package com.jaltenor.fabric.catalog.model;

import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.impl.ConcreteNode;
import com.jaltenor.fabric.catalog.NodeTypes;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class DataNode extends ConcreteNode {

    private final Id id;
    private final NodeTypes type;
    private final Set<DataLink> links;

    public DataNode(Id id, NodeTypes type, Map<String, Property> properties) {
        // Collections.emptySet() is immutable, so nodes built this way have a link set that cannot
        // be added to.
        this(id, type, properties, Collections.emptySet());
    }

    public DataNode(final Id id, final NodeTypes type, final Map<String, Property> properties, final Set<DataLink> links) {
        super(id.getId(), 1d, "Crawler", "", "", id.getId(), properties);
        this.id = id;
        this.type = type;
        this.links = links;
    }

    public Id id() { return this.id; }

    public Set<DataLink> getLinks() { return this.links; }

    public NodeTypes getType() { return type; }

    public void addProperty(String idPrefix, String name, Object value, String notes) {
        // Delegates to the inherited seven-argument overload, passing notes before value, with
        // weight 1.0 and source "Crawler".
        addProperty(idPrefix, name, notes, value,1.0, "Crawler", "");
    }
}
