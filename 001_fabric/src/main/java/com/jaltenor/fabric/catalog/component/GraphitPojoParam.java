/*
 * Holds a Graphit parameter's name and data type, exposed read-only through getters.
 */
package com.jaltenor.fabric.catalog.component;

public class GraphitPojoParam {
    private String name;
    private String dataType;

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }
}
