package com.jaltenor.fabric.boot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry the boot modules share: named objects one module publishes and others read.
 */
public class BootContext {
    private final Map<String, Object> objects = new ConcurrentHashMap<>();

    /**
     * The object published under the name, or null.
     */
    public Object get(String name) {
        return objects.get(name);
    }

    /**
     * Publishes the object under the name; a null value removes the name.
     */
    public void set(String name, Object value) {
        if (value == null) {
            objects.remove(name);
        } else {
            objects.put(name, value);
        }
    }
}
