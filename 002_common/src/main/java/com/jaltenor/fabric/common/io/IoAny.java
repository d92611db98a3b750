/*
 * Generic object lookup by parameters; the default returns null.
 */
package com.jaltenor.fabric.common.io;

import java.util.Map;

public interface IoAny extends AutoCloseable {

    default <T> T object(Map<String, Object>params) throws Exception{
        return null;
    }

}
