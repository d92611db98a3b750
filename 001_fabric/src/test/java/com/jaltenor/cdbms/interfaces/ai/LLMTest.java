/*
 * Tests the LLM paths end to end against two local chat services that record the messages they
 * receive. setUp boots the test server, points the llm.URL override at one service and deploys an
 * environment whose LLM interface "chat" points at the other, so a test can tell which service a
 * call reached. The tests then go through the llm-invoke HTTP endpoint with a JWT cookie, the
 * IoSession providers, a Broadway flow, the SQL query builder and result processor, and static
 * helpers. All tests share the static connection, session and admin cookie, so setUp must complete
 * first; the permission test creates a user and a role on the shared server.
 */
package com.jaltenor.cdbms.interfaces.ai;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.actors.builtin.AbstractIoSession;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.shared.session.FabricIoSessionProvider;
import com.jaltenor.fabric.boot.TestServer;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.IoProviderService;
import com.jaltenor.fabric.common.llm.LLM;
import com.jaltenor.fabric.jdbcex.common.ConnectionProvider;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.llm.LLMResultProcessor;
import com.jaltenor.fabric.session.llm.LLMSqlQueryBuilder;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.llm.LocalChatService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The LLM jobs against the stand-in service (stubs' LocalChatService, which echoes the last
 * message or answers a schema with a fenced SELECT): llm-invoke plain and streamed, the provider
 * from a Fabric session and a flow (by llm:// and by LLM interface name), the query builder and
 * result processor through it; then the engine name forms, the permission refusal and the SQL
 * taken from a fenced reply.
 */
class LLMTest {
    /**
     * The service llm.URL points at, reached through the LLMInvokeMB engine name.
     */
    private static LocalChatService service;
    /**
     * The service behind the environment's LLM interface named "chat".
     */
    private static LocalChatService chat;
    private static Connection connection;
    private static FabricSession session;
    private static String admin;

    @BeforeAll
    static void setUp() throws Exception {
        // Port 0 lets each service bind a free port; url() gives the address it actually got.
        service = LocalChatService.start(0);
        chat = LocalChatService.start(0);
        // the prompt files ship in src/main/resources (the code reads ROOTDIR/resources/ai-prompts)
        System.setProperty("ROOTDIR", Path.of("src/main").toAbsolutePath().toString());
        TestServer.get();
        Map<String, Object> overrides = new HashMap<>();
        // The current overrides are copied in, so the map passed to setOverrides keeps them beside
        // llm.URL.
        Configurator.overridesSnapshot().forEach((k, v) -> overrides.put(k, v.value()));
        overrides.put("llm.URL", service.url());
        Configurator.setOverrides(overrides);

        // A JDBC connection from the server's fabricSession provider, logged in as admin,
        // unwrapped to the FabricSession the provider tests need.
        ConnectionProvider provider = (ConnectionProvider) TestServer.get().context().get("fabricSession");
        connection = provider.get(new URI[0], new HashMap<>(Map.of("user", "admin", "password", "admin")));
        session = connection.unwrap(FabricSession.class);
        admin = login("admin", "admin");

        // an environment of its own with the LLM interface "chat", added to the deployed ones
        String xml = InternalDb.instance.execute("SELECT xml FROM " + ClusterUtil.getCdbmsKeyspace() + ".environments WHERE id = 1", List.of())
                .first().map(r -> r.getString("xml")).orElse("<Environments></Environments>");
        // Takes the environments XML stored under id 1, or an empty root, and appends an llmtest
        // environment just before its closing tag, with the chat service's URL filled into %s.
        Path env = Files.writeString(Files.createTempDirectory("llm").resolve("env.xml"), xml.replace("</Environments>", """
                <Environment name="llmtest"><GenericInterface name="chat" type="LLM">
                  <Property name="Url"><Value>%s</Value></Property></GenericInterface></Environment></Environments>""".formatted(chat.url())));
        try (Statement s = connection.createStatement()) {
            // Deploys the file, then switches this connection to llmtest so the interface name
            // "chat" resolves on its session.
            s.execute("deploy environments from file '" + env + "'");
            s.execute("set environment='llmtest'");
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Closes the connection first, then both services.
        connection.close();
        service.close();
        chat.close();
    }

    private static List<LLM.Message> ask(String text) {
        return List.of(new LLM.Message(LLM.Role.user, text));
    }

    private static String login(String user, String password) throws Exception {
        HttpResponse<String> r = TestServer.authenticate(user, password);
        // The response body is the assertion message, so a failed login shows why.
        assertEquals(200, r.statusCode(), r.body());
        return TestServer.jwtCookie(r);
    }

    private static HttpResponse<String> invoke(String jwt, String json) throws Exception {
        return TestServer.send(TestServer.request("llm-invoke").header("Cookie", jwt).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    private static void command(String command) throws Exception {
        // The command goes URL-encoded in the query string, sent with the admin cookie.
        HttpResponse<String> r = TestServer.send(TestServer.request("fabric-command?command=" + URLEncoder.encode(command, StandardCharsets.UTF_8)).header("Cookie", admin));
        assertEquals(200, r.statusCode(), command + " -> " + r.body());
    }

    @Test
    void llmInvokeAnswersPlainAndStreamed() throws Exception {
        HttpResponse<String> plain = invoke(admin, "{\"content\": [{\"role\": \"user\", \"content\": \"hello there\"}]}");
        assertEquals(200, plain.statusCode(), plain.body());
        // A plain reply comes back as a JSON string, hence the quotes in the expected value.
        assertEquals("\"echo: hello there\"", plain.body().trim());

        // With stream set, the reply is sent as raw text/plain with no JSON quoting, and the
        // system message reaches the service ahead of the user one.
        HttpResponse<String> streamed = invoke(admin, "{\"content\": [{\"role\": \"system\", \"content\": \"be brief\"},"
                + " {\"role\": \"user\", \"content\": \"one two three\"}], \"engine\": \"llm://LLMInvokeMB\", \"stream\": true}");
        assertEquals(200, streamed.statusCode(), streamed.body());
        assertTrue(streamed.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertEquals("echo: one two three", streamed.body());
        assertEquals(List.of("system", "user"), service.lastMessages().stream().map(m -> m.get("role")).toList());
    }

    @Test
    void providerIsReachedFromASessionAndAFlow() throws Exception {
        FabricIoSessionProvider io = new FabricIoSessionProvider(session, null);
        try (IoSession s = io.createSession("llm://LLMInvokeMB", Map.of())) {
            assertEquals("echo: by tag", new String(s.read(Map.of("messages", ask("by tag"))).readAllBytes(), StandardCharsets.UTF_8));
        }
        try (IoSession s = io.createSession("chat", Map.of())) {
            assertEquals("echo: by interface", new String(s.read(Map.of("messages", ask("by interface"))).readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("by interface", chat.lastMessages().getFirst().get("content"));

        Path dir = Files.createTempDirectory("llmflow");
        // One stage with an Ask actor on interface "chat", its text linked to the flow argument
        // text and its reply exposed as the flow output reply.
        Files.writeString(dir.resolve("ask.flow"), """
                {"stages": [{"name": "Ask", "actors": [{"name": "A", "type": "%s", "inputs": {"interface": "chat", "text": {"link": "flowArgs.text"}}}]}],
                 "outputs": {"reply": "A.reply"}}""".formatted(Ask.class.getName()));
        try (Broadway.Flow flow = new Broadway(dir).createFlow("ask")) {
            // The supplier gives the flow this session provider to open the actor's interface.
            assertEquals("echo: from a flow", flow.act(Data.from("text", "from a flow"), () -> io).string("reply"));
        }
    }

    @Test
    void queryBuilderAndResultProcessorGoThroughTheProvider() throws Exception {
        try (IoSession s = IoProviderService.instance().createSession("llm://LLMInvokeMB")) {
            String reply = LLMSqlQueryBuilder.build(s, new LLMSqlQueryBuilder.BuilderOptions(ask("How many customers?"),
                    "CREATE TABLE customer (id INTEGER, name TEXT)"));
            assertEquals("SELECT * FROM customer", LLMSqlQueryBuilder.extractRealSql(reply));
            // The first message sent is the builder's goal, with the current date appended.
            String goal = service.lastMessages().getFirst().get("content").toString();
            assertTrue(goal.startsWith(LLMSqlQueryBuilder.BuilderOptions.getDefaultGoal()) && goal.contains("Today's date is"), goal);

            // A LinkedHashMap keeps id before name, so the CSV header reads id|name.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", 1);
            row.put("name", "Ann");
            String summary = LLMResultProcessor.process(s, new LLMResultProcessor.ProcessorOptions(List.of(row), ask("Who?")));
            // The echoed prompt embeds the rows as pipe-separated CSV between the result lead-in
            // and the markers.
            assertTrue(summary.startsWith("echo: The results of the query are:") && summary.contains("CSV START\n\nid|name\n1|Ann\n"), summary);
        }
    }

    @Test
    void engineIsNamedWithOrWithoutThePrefix() throws Exception {
        assertEquals("echo: hi", LLM.invoke("LLMInvokeMB", ask("hi")));
        assertEquals("echo: hi", LLM.invoke("llm://LLMInvokeMB", ask("hi")));
        assertNull(new FabricLLMInterfaceProvider().createSession("file:///tmp", Map.of()));
    }

    @Test
    void llmInvokeIsRefusedWithoutLlmInvokePermission() throws Exception {
        command("CREATE USER llm_user WITH PASSWORD 'p1'");
        command("CREATE ROLE llm_users");
        command("ASSIGN ROLE llm_users TO USER llm_user");
        String user = login("llm_user", "p1");
        String body = "{\"content\": [{\"role\": \"user\", \"content\": \"may I\"}]}";
        // A user whose role lacks the grant is refused with 403; after GRANT LLM_INVOKE the same
        // call is answered.
        assertEquals(403, invoke(user, body).statusCode());
        command("GRANT LLM_INVOKE ON * TO llm_users");
        assertEquals("\"echo: may I\"", invoke(user, body).body().trim());
    }

    @Test
    void sqlIsTakenFromTheLastFencedBlock() {
        // The last fenced block wins, the fence tag matches in any case and the SQL is trimmed;
        // text without a fence yields null.
        assertEquals("SELECT 2", LLMSqlQueryBuilder.extractRealSql("First ```sql\nSELECT 1\n``` then ```SQL\n  SELECT 2\n```."));
        assertNull(LLMSqlQueryBuilder.extractRealSql("SELECT 1"));
    }

    /**
     * A flow actor that asks the LLM session of its interface the "text" input; "reply" is the answer.
     */
    public static class Ask extends AbstractIoSession {
        @Override
        public void action(Data input, Data output, Context context) throws Exception {
            // The inherited action runs before session is read; in the flow above, session is the
            // one for the interface input "chat".
            super.action(input, output, context);
            output.put("reply", new String(session.read(Map.of("messages", ask(input.string("text")))).readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
