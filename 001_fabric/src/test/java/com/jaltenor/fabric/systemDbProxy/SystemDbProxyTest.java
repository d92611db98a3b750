/*
 * Tests the system DB proxy mode through fabric-commands. session builds the request body itself:
 * command text plus optional string params. It checks for status 200 and returns the results
 * array, whose indexes follow the command order. Each test turns the mode on with enable(true) and
 * always turns it off in finally, so the global override does not outlast the test. Proxy mode is
 * set per session, so each session call that needs it starts with SET SYSTEM_DB_PROXY=true.
 */
package com.jaltenor.fabric.systemDbProxy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltenor.fabric.boot.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static com.jaltenor.fabric.boot.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The system DB proxy mode over HTTP: after SET SYSTEM_DB_PROXY=true a session answers plain SQL
 * from the system DB, with its own transactions and SET handling. The mode is switched on for a
 * test with a config override that the test removes again.
 */
class SystemDbProxyTest {
    /**
     * enable wraps this JSON in single quotes inside the SET_GLOBAL command.
     */
    private static final String OVERRIDE = "{\"globalproperties.ENABLE_SYSTEM_DB_PROXY\":\"true\"}";
    private static String jwt;

    @BeforeAll
    static void login() throws Exception {
        HttpResponse<String> r = TestServer.authenticate("admin", "admin");
        assertEquals(200, r.statusCode(), r.body());
        jwt = TestServer.jwtCookie(r);
    }

    /**
     * Runs the commands (a text, or a text and its parameters) on one session with fabric-commands.
     */
    private static JsonArray session(Object[]... commands) throws Exception {
        JsonArray list = new JsonArray();
        for (Object[] c : commands) {
            JsonObject o = new JsonObject();
            // c[0] is always the command text; a non-String there fails the cast.
            o.addProperty("command", (String) c[0]);
            if (c.length > 1) {
                JsonArray params = new JsonArray();
                for (int i = 1; i < c.length; i++) {
                    // Every further element becomes a string param. For example, c("... = ?",
                    // "admin") gives params ["admin"], and null becomes "null".
                    params.add(String.valueOf(c[i]));
                }
                o.add("params", params);
            }
            list.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("commands", list);
        HttpResponse<String> r = TestServer.send(TestServer.request("fabric-commands").header("Cookie", jwt)
                .header("Accept", "application/json").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("results");
    }

    private static Object[] c(Object... command) {
        // Varargs packaging, so a call reads c(text, param...).
        return command;
    }

    private static JsonArray rows(JsonElement result) {
        JsonObject o = result.getAsJsonObject();
        // Fails with the whole result as the message when it has no resultSet, as for an error.
        assertTrue(o.has("resultSet"), o.toString());
        return o.getAsJsonObject("resultSet").getAsJsonArray("rows");
    }

    private static void enable(boolean on) throws Exception {
        String name = on ? "CONFIG_OVERRIDES_ADD" : "CONFIG_OVERRIDES_REMOVE";
        JsonArray r = session(c("SET_GLOBAL " + name + "='" + OVERRIDE + "'"));
        // Only the first result is checked, since one command is sent.
        assertTrue(!r.get(0).getAsJsonObject().has("error"), r.toString());
    }

    @Test
    void proxyAnswersFromSystemDb() throws Exception {
        enable(true);
        try {
            // SET SYSTEM_DB_PROXY with no value reads the current setting back: "true" at index 2
            // and "false" at index 5.
            JsonArray r = session(c("SET SYSTEM_DB_PROXY=true"), c("SELECT name FROM k2auth.roles WHERE name = ?", "admin"),
                    c("SET SYSTEM_DB_PROXY"), c("DESCRIBE KEYSPACES"), c("SET SYSTEM_DB_PROXY=false"), c("SET SYSTEM_DB_PROXY"));
            assertEquals("[[\"admin\"]]", rows(r.get(1)).toString());
            assertEquals("[[\"true\"]]", rows(r.get(2)).toString());
            assertTrue(rows(r.get(3)).toString().contains("[\"k2auth\"]"), r.toString());
            assertEquals("[[\"false\"]]", rows(r.get(5)).toString());
        } finally {
            enable(false);
        }
    }

    @Test
    void transactions() throws Exception {
        // A nanoTime suffix keeps the table name apart from any table an earlier run left behind.
        String t = "k2migrate.proxy_test_" + System.nanoTime();
        enable(true);
        try {
            JsonArray r = session(c("SET SYSTEM_DB_PROXY=true"), c("CREATE TABLE " + t + " (k TEXT PRIMARY KEY)"),
                    c("INSERT INTO " + t + " VALUES (?)", "a"),
                    c("begin"), c("INSERT INTO " + t + " VALUES (?)", "b"), c("rollback"),
                    c("INSERT INTO " + t + " VALUES (?)", "c"), c("begin"), c("INSERT INTO " + t + " VALUES (?)", "d"), c("commit"),
                    c("INSERT INTO " + t + " VALUES (?)", "e"), c("SET SYSTEM_DB_PROXY=false"),
                    c("SET SYSTEM_DB_PROXY=true"), c("SELECT k FROM " + t + " ORDER BY k"), c("DROP TABLE " + t));
            // Index 2 is the first insert, of a, outside any transaction.
            assertEquals(1, r.get(2).getAsJsonObject().get("rowsAffected").getAsInt(), r.toString());
            // b was rolled back; c and e, written after a rollback and a commit, are kept
            assertEquals("[[\"a\"],[\"c\"],[\"d\"],[\"e\"]]", rows(r.get(13)).toString());
        } finally {
            enable(false);
        }
    }

    /**
     * A session that ends inside a transaction, after an empty CQL failed and a transaction was
     * committed, has its write rolled back and leaves the system DB unlocked for the next write.
     */
    @Test
    void aSessionEndingInATransactionIsRolledBack() throws Exception {
        String t = "k2migrate.proxy_end_" + System.nanoTime();
        enable(true);
        try {
            // Sent without proxy mode, the empty CQL must fail with this text.
            assertEquals("The prepared statement has been finalized", error(session(c("cql ;"))));
            session(c("SET SYSTEM_DB_PROXY=true"), c("CREATE TABLE " + t + " (k TEXT)"), c("begin"), c("INSERT INTO " + t + " VALUES (?)", "a"), c("commit"));
            // This session ends after begin and an insert, with no commit.
            session(c("SET SYSTEM_DB_PROXY=true"), c("begin"), c("INSERT INTO " + t + " VALUES (?)", "b"));
            JsonArray r = session(c("SET SYSTEM_DB_PROXY=true"), c("INSERT INTO " + t + " VALUES (?)", "c"), c("SELECT k FROM " + t + " ORDER BY k"),
                    c("DROP TABLE " + t));
            // Only a and c are present: b from the unfinished session was rolled back, and the
            // insert of c was not blocked.
            assertEquals("[[\"a\"],[\"c\"]]", rows(r.get(2)).toString());
        } finally {
            enable(false);
        }
    }

    @Test
    void rules() throws Exception {
        // Checked before enable, so the mode is refused while the override is absent.
        assertEquals("System proxy mode is disabled", error(session(c("SET SYSTEM_DB_PROXY=true"))));
        enable(true);
        try {
            assertEquals("Not in transaction", error(session(c("SET SYSTEM_DB_PROXY=true"), c("commit"))));
            // In proxy mode, SET other than SYSTEM_DB_PROXY is rejected.
            assertTrue(error(session(c("SET SYSTEM_DB_PROXY=true"), c("SET SYNC=OFF"))).contains("Only SET SYSTEM_DB_PROXY"));
            assertTrue(error(session(c("SET SYSTEM_DB_PROXY=true"), c("SELECT * FROM k2auth.no_such_table"))).contains("no such table"));
        } finally {
            enable(false);
        }
    }
}
