// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.delta;

import com.jaltenor.discovery.schema.structure.SchemaModel;

import java.util.List;

/**
 * Compares the catalog models of two versions.
 */
public class VersionedDeltaFinder {

    /**
     * The differences between base and compare, over all properties.
     */
    public Object calculateDifference(List<SchemaModel> base, List<SchemaModel> compare) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The differences between base and compare, over the given properties only.
     */
    public Object calculateDifference(List<SchemaModel> base, List<SchemaModel> compare, List<String> propertiesToInclude) {
        throw new UnsupportedOperationException("gap");
    }
}
