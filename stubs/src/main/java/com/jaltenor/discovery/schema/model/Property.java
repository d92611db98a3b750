// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model;

import com.jaltenor.discovery.schema.model.impl.PropertyImpl;

/**
 * A named value attached to a catalog node or relation.
 */
public interface Property {
    String getName();

    Object getValue();

    /**
     * A property with id "property:"+name, no description, score 1.0 and no source.
     */
    static Property property(String name, Object value, String notes) {
        return new PropertyImpl("property:" + name, "", value, name, 1.0, "", notes);
    }
}
