// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.structure;

/**
 * The node types of the catalog graph. Ids chain them, as in
 * dataPlatform:X.schema:Y.dataset:Z.class:Z.field:F; _class stands for "class", which is its
 * toString().
 */
public enum NodeType {
    dataPlatform, schema, dataset, _class, field;

    @Override
    public String toString() {
        return name().startsWith("_") ? name().substring(1) : name();
    }
}
