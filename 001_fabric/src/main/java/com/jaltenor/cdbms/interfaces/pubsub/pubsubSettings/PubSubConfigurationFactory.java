package com.jaltenor.cdbms.interfaces.pubsub.pubsubSettings;

import com.jaltenor.cdbms.interfaces.pubsub.PubSubMessageAPI;
import com.jaltenor.fabric.common.ini.Configurator;

import java.util.List;

/**
 * Builds the pub/sub configuration of a configuration section, typed by the broker it names.
 */
public final class PubSubConfigurationFactory {

    private PubSubConfigurationFactory() {
    }

    /**
     * The configuration of the section; its TYPE must name a {@link PubSubMessageAPI.PubSubType}.
     */
    public static PubSubConfiguration produce(String section) throws Exception {
        PubSubConfiguration config = Configurator.load(PubSubConfiguration.class, section);
        type(config);
        return config;
    }

    /** The configuration of the first of the sections that exists; of the first one when none does. */
    public static PubSubConfiguration produce(List<String> sections) throws Exception {
        return produce(sections.stream().filter(Configurator::isSectionExists).findFirst().orElse(sections.getFirst()));
    }

    /**
     * The broker type the configuration names, ignoring case.
     */
    public static PubSubMessageAPI.PubSubType type(PubSubConfiguration config) {
        try {
            return PubSubMessageAPI.PubSubType.valueOf(config.TYPE.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown pub/sub type '" + config.TYPE + "'", e);
        }
    }
}
