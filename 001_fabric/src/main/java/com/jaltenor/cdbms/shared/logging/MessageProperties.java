package com.jaltenor.cdbms.shared.logging;

import java.util.Properties;

/**
 * The catalog of user-facing message templates, looked up by key. Templates are
 * {@link String#format} patterns.
 */
public class MessageProperties {

    private static final MessageProperties INSTANCE = new MessageProperties();

    private final Properties properties = new Properties();

    private MessageProperties() {
        // Two arguments: the kind of object and its name.
        properties.setProperty("TABLE_ALREADY_EXISTS.val", "%s %s already exists");
    }

    public static MessageProperties getInstance() {
        return INSTANCE;
    }

    /**
     * The template for the key, or null when there is none.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
