package com.jaltenor.cdbms.jobs.interfaces;

import com.jaltenor.discovery.schema.io.IoMetadata;

import java.util.Map;
import java.util.function.Function;

/**
 * Creates the catalog crawler's metadata reader from its properties.
 */
public class FabricIoMetadataProvider {
    private final Function<Map<String, Object>, ? extends IoMetadata> factory;

    public FabricIoMetadataProvider(Function<Map<String, Object>, ? extends IoMetadata> factory) {
        this.factory = factory;
    }

    /**
     * A new reader for the properties ("rules": the CrawlerRules, "uuid": the crawler run).
     */
    public IoMetadata create(Map<String, Object> props) {
        return factory.apply(props);
    }
}
