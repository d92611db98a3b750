package com.jaltenor.fabric.commonArea.producer.pubsub;

import com.jaltenor.fabric.common.ini.Settings;

import java.util.Properties;

/**
 * Kafka admin-client settings, loaded per section (e.g. "partitioned_delta").
 */
public class KafkaAdminProperties extends Settings {
    public KafkaAdminProperties() {
    }

    /**
     * The admin-client properties of the section.
     */
    public Properties getProperties(String section) {
        throw new UnsupportedOperationException("gap");
    }
}
