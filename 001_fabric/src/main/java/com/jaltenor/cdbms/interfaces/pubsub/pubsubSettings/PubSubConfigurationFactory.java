package com.jaltenor.cdbms.interfaces.pubsub.pubsubSettings;

import java.util.List;

/**
 * Builds the pub/sub configuration of a configuration section, typed by the broker it names.
 */
public final class PubSubConfigurationFactory {

    private PubSubConfigurationFactory() {
    }

    public static PubSubConfiguration produce(String section) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    /** The configuration of the first of the sections that exists. */
    public static PubSubConfiguration produce(List<String> sections) throws Exception {
        throw new UnsupportedOperationException("gap");
    }
}
