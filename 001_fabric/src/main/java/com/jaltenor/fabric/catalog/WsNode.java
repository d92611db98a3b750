/*
 * Represents a web service as an API DataNode whose id is the given string, and keeps the LU
 * dictionary and invocation context it was built with.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.cdbms.lut.WebServiceManager;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.fabric.catalog.model.DataNode;

import java.util.Map;

class WsNode extends DataNode {
    private final LuDictionary luDictionary;
    private final WebServiceManager.InvocationContext ic;

    public WsNode(String id, LuDictionary luDictionary, WebServiceManager.InvocationContext ic, Map<String, Property> properties) {
        // The id string is captured in a lambda, so the node's Id returns exactly that string.
        super(() -> id, NodeTypes.API, properties);
        this.luDictionary = luDictionary;
        this.ic = ic;
    }
}
