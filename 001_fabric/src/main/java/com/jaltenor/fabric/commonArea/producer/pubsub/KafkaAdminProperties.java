/*
 * Holds the admin-client connection settings and turns them into java.util.Properties keyed by
 * Kafka's AdminClientConfig names, ready for building an admin client. The section the field
 * values come from is chosen by whoever loads them. getProperties uses the section name only to
 * build the client id.
 */
package com.jaltenor.fabric.commonArea.producer.pubsub;

import com.jaltenor.fabric.common.ini.Settings;

import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClientConfig;

/**
 * Kafka admin-client settings, loaded per section (e.g. "partitioned_delta").
 */
public class KafkaAdminProperties extends Settings {
    @Settings.description("The Kafka brokers (host:port, comma-separated) the admin client connects to")
    public String BOOTSTRAP_SERVERS = "localhost:9092";

    @Settings.description("How long an admin request waits for the brokers, in ms")
    public int REQUEST_TIMEOUT_MS = 30000;

    @Settings.description("The protocol used to reach the brokers (PLAINTEXT, SSL, SASL_PLAINTEXT, SASL_SSL)")
    public String SECURITY_PROTOCOL = "PLAINTEXT";

    public KafkaAdminProperties() {
    }

    /**
     * The admin-client properties of the section these settings were loaded from.
     */
    public Properties getProperties(String section) {
        Properties p = new Properties();
        p.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVERS);
        // The timeout goes in as an Integer, which Kafka's config parsing accepts for an int
        // setting.
        p.put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, REQUEST_TIMEOUT_MS);
        p.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, SECURITY_PROTOCOL);
        // The section becomes part of the client id, e.g. partitioned_delta gives
        // k2-admin-partitioned_delta, so clients of different sections carry distinct ids.
        p.put(AdminClientConfig.CLIENT_ID_CONFIG, "k2-admin-" + section);
        return p;
    }
}
