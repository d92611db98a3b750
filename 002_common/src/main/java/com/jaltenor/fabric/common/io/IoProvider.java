/*
 * Session factory keyed by an identifier. close does nothing by default, and unwrap casts this
 * provider unchecked, so a wrong type only fails where the caller uses the result.
 */
package com.jaltenor.fabric.common.io;

import java.util.Collections;
import java.util.Map;

public interface IoProvider extends AutoCloseable {

    IoSession createSession(String identifier, Map<String, Object> params) throws Exception;

    default IoSession createSession(String identifier) throws Exception {
        return createSession(identifier, Collections.emptyMap());
    }

    @Override
    default void close() {
        // noop
    }

    default <T extends IoProvider> T unwrap(Class<T> clz) {
        return (T) this;
    }
}
