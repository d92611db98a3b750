package com.jaltenor.cdbms.interfaces.pubsub.pubsubSettings;

import com.jaltenor.fabric.common.ini.Settings;

/**
 * The settings of one pub/sub section of the configuration (which broker type it uses and its
 * properties). Values are read by property name.
 */
public class PubSubConfiguration extends Settings {

    /** The broker type, a {@code PubSubMessageAPI.PubSubType} name. */
    public String TYPE = "MEMORY";

    public PubSubConfiguration() {
    }

    /** The value of the property of the given name. */
    public Object get(String key) throws NoSuchFieldException, IllegalAccessException {
        return getClass().getField(key).get(this);
    }
}
