// Stand-in for the LLM service (a chat-completion HTTP endpoint), written for this repo.
package com.jaltenor.llm;

import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.ParamConvertor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local chat-completion endpoint on 127.0.0.1: {@code POST /v1/chat/completions} with
 * {@code {"messages": [{"role", "content"}, ...], "stream": bool}}. It answers by a fixed rule:
 * when a message holds a schema ({@code CREATE TABLE name}), the reply is a fenced
 * {@code ```sql} block selecting all rows of the first table; otherwise it is {@code "echo: "}
 * and the content of the last message. The answer is {@code {"choices": [{"message": {"role":
 * "assistant", "content"}}]}}, or with {@code "stream": true} server-sent events of one word
 * each ({@code data: {"choices": [{"delta": {"content"}}]}}) ending with {@code data: [DONE]}.
 * Run {@code java com.jaltenor.llm.LocalChatService [port]} (default 3290) or start it in-process.
 */
public class LocalChatService implements AutoCloseable {
    public static final int DEFAULT_PORT = 3290;
    private static final Pattern TABLE = Pattern.compile("(?i)CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?([\\w.\"`]+)");

    private final HttpServer server;
    private volatile List<Map<String, Object>> lastMessages = List.of();

    private LocalChatService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/chat/completions", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "LocalChatService");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /**
     * Starts the service on the port (0: a free one).
     */
    public static LocalChatService start(int port) throws IOException {
        return new LocalChatService(port);
    }

    public static void main(String[] args) throws IOException {
        LocalChatService s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("LLM stand-in listening on " + s.url());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The chat-completion URL.
     */
    public String url() {
        return "http://127.0.0.1:" + port() + "/v1/chat/completions";
    }

    /**
     * The messages of the last request.
     */
    public List<Map<String, Object>> lastMessages() {
        return lastMessages;
    }

    /**
     * The reply of the rule to a conversation.
     */
    public static String reply(List<Map<String, Object>> messages) {
        for (Map<String, Object> m : messages) {
            Matcher t = TABLE.matcher(ParamConvertor.toString(m.get("content")));
            if (t.find()) {
                return "Here is the query:\n```sql\nSELECT * FROM " + t.group(1) + "\n```";
            }
        }
        return "echo: " + (messages.isEmpty() ? "" : ParamConvertor.toString(messages.getLast().get("content")));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "application/json", "{\"error\": {\"message\": \"POST only\"}}");
                return;
            }
            Map<String, Object> request;
            List<Map<String, Object>> messages = new ArrayList<>();
            try {
                request = Json.get().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (Object m : (List<?>) request.get("messages")) {
                    messages.add((Map<String, Object>) m);
                }
            } catch (RuntimeException e) {
                send(exchange, 400, "application/json", Json.get().toJson(Map.of("error", Map.of("message", "Bad request: " + e))));
                return;
            }
            lastMessages = messages;
            String reply = reply(messages);
            if (!Boolean.TRUE.equals(request.get("stream"))) {
                send(exchange, 200, "application/json", Json.get().toJson(Map.of("object", "chat.completion", "choices",
                        List.of(Map.of("index", 0, "finish_reason", "stop", "message", Map.of("role", "assistant", "content", reply))))));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            Matcher word = Pattern.compile("\\S*\\s*").matcher(reply);
            while (word.find() && !word.group().isEmpty()) {
                String event = Json.get().toJson(Map.of("object", "chat.completion.chunk", "choices",
                        List.of(Map.of("index", 0, "delta", Map.of("content", word.group())))));
                out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
