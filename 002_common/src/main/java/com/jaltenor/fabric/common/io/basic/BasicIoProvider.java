/*
 * Chooses a session type from the identifier, testing prefixes in the order written. Anything
 * unmatched goes to the superclass.
 */
package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.io.IoProviderDelegate;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.pubsub.InMemoryMessageSession;

import java.util.Map;

public class BasicIoProvider extends IoProviderDelegate {
    @Override
    public IoSession createSession(String identifier, Map<String, Object> params) throws Exception {
        // identifier must not be null, since startsWith is called on it. LocalFileSystem gets only
        // the identifier; params are not passed.
        if (identifier.startsWith("file://"))
            return new LocalFileSystem(identifier);
        if (identifier.startsWith("jdbc:"))
            return new IoJdbc(identifier, params);
        if (identifier.startsWith("http://") || identifier.startsWith("https://"))
            return new IoHttp(identifier, params);
        if (identifier.startsWith("broker:memory"))
            return new InMemoryMessageSession(params);
        // Unlike the checks above, this one is an exact match, so "sleep:x" falls through to the
        // superclass.
        if (identifier.equals("sleep:"))
            return new IoSleep();
        return super.createSession(identifier, params);
    }
}
