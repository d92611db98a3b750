/*
 * Holds one Graphit entry deserialized from JSON; children nest entries into a tree that
 * GraphitRenderer walks recursively.
 */
package com.jaltenor.fabric.catalog.component;

import java.util.List;

public final class GraphitPojo {
    public String name;
    public String type;
    public String code;
    public boolean exposeAsEndpoint;
    public String path;
    public String description;
    public List<GraphitPojoParam> params;
    public List<GraphitPojo> children;
}
