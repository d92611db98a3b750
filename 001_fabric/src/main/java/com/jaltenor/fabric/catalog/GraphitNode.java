/*
 * A DataNode of type API whose id supplier always returns the given id. The one-argument
 * constructor passes the map returned by Util.map() called with no arguments as its properties.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.fabric.catalog.model.DataNode;

import java.util.Map;

public class GraphitNode extends DataNode {

    private final LuDictionary luDictionary;

    public GraphitNode(String id, LuDictionary luDictionary) {
        this(id, luDictionary, com.jaltenor.fabric.common.Util.map());
    }

    public GraphitNode(String id, LuDictionary luDictionary, Map<String, Property> properties) {
        super(() -> id, NodeTypes.API, properties);
        this.luDictionary = luDictionary;
    }
}
