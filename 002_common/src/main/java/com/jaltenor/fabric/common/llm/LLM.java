package com.jaltenor.fabric.common.llm;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.IoProviderService;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends a conversation to an LLM engine. The engine is an interface reached as an "llm://tag"
 * IoSession; a bare tag gets the prefix. The messages go under the "messages" read parameter.
 */
public class LLM {
    public static final String PREFIX = "llm://";

    public enum Role {
        system, user, assistant
    }

    /**
     * One turn of the conversation. Its text form is the content, so it can be pasted into a prompt.
     */
    public record Message(Role role, String content) {
        @Override
        public String toString() {
            return content;
        }
    }

    private LLM() {
    }

    public static String invoke(String engine, List<Message> messages) throws Exception {
        try (InputStream in = stream(engine, messages)) {
            return Util.toString(in);
        }
    }

    /**
     * The engine's answer as a stream; closing it closes the session.
     */
    public static InputStream stream(String engine, List<Message> messages) throws Exception {
        String url = engine.startsWith(PREFIX) ? engine : PREFIX + engine;
        IoSession session = IoProviderService.instance().createSession(url, new HashMap<>());
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("messages", messages);
            return new FilterInputStream(session.read(params)) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        Util.safeClose(session);
                    }
                }
            };
        } catch (Exception e) {
            Util.safeClose(session);
            throw e;
        }
    }
}
