/*
 * Drives the security commands through the TestServer helpers against one running server. Each
 * test logs in with a password or an apikey to get a JWT cookie, then sends commands with `ok` or
 * `fails` and checks the JSON text that comes back. Most checks change a user's, role's or token's
 * rights as admin and then use a session that is already open, so they also show that rights are
 * re-read on each command and not fixed at login.
 */
package com.jaltenor.fabric.session.command.security;

import com.google.gson.JsonArray;
import com.jaltenor.fabric.boot.TestServer;
import org.junit.jupiter.api.Test;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.jaltenor.fabric.boot.TestServer.command;
import static com.jaltenor.fabric.boot.TestServer.error;
import static com.jaltenor.fabric.boot.TestServer.fails;
import static com.jaltenor.fabric.boot.TestServer.ok;
import static com.jaltenor.fabric.boot.TestServer.rows;
import static com.jaltenor.fabric.boot.TestServer.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The security commands over HTTP (fabric-command) on a started server: users, roles, grants (with
 * conditions), tokens (secured, and their open sessions), security profiles, drops, master keys, the
 * web-call audit, and the rules they rest on. Each test uses its
 * own names, so the tests share one server.
 */
class SecurityCommandsTest {

    /**
     * Authenticates with a user and password, requires HTTP 200 (the body becomes the failure
     * message) and returns the JWT cookie that later commands send as their session.
     */
    private static String login(String user, String password) throws Exception {
        HttpResponse<String> r = TestServer.authenticate(user, password);
        assertEquals(200, r.statusCode(), r.body());
        return jwt(r);
    }

    /**
     * Same as `login`, but for a token, through the apikey form.
     */
    private static String loginByApikey(String apikey) throws Exception {
        HttpResponse<String> r = apikey(apikey);
        assertEquals(200, r.statusCode(), r.body());
        return jwt(r);
    }

    /**
     * Posts the apikey as a form field without URL-encoding it, so a caller can append
     * "&password=..." to send a second field, as the secured-token test does.
     */
    private static HttpResponse<String> apikey(String apikey) throws Exception {
        return TestServer.send(TestServer.request("authenticate").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("apikey=" + apikey)));
    }

    private static String jwt(HttpResponse<String> r) {
        return TestServer.jwtCookie(r);
    }

    /**
     * Asks as admin whether the user has the permission, and looks for the quoted boolean anywhere
     * in the answer. For example, expected false searches the result text for "false" in quotes.
     */
    private static void permitted(String admin, String method, String user, boolean expected) throws Exception {
        assertTrue(ok(admin, "CHECK PERMISSION " + method + " FOR USER " + user).contains("\"" + expected + "\""), method + " for " + user);
    }

    @Test
    void userWithGrantedRoleRunsAllowedCommandsAndIsRefusedOthers() throws Exception {
        String admin = login("admin", "admin");
        ok(admin, "CREATE USER alice WITH PASSWORD 'a1'");
        // A second CREATE of the same user is refused with a message naming the user, while the IF
        // NOT EXISTS form below succeeds.
        fails(admin, "CREATE USER alice WITH PASSWORD 'a1'", "alice");
        ok(admin, "CREATE USER IF NOT EXISTS alice WITH PASSWORD 'a1'");
        ok(admin, "CREATE ROLE readers 'may read'");
        ok(admin, "GRANT READ ON * TO readers");

        // The login name differs in case from the created user and is still accepted; the refusals
        // then name the user in lower case.
        String alice = login("Alice", "a1");
        fails(alice, "CQL SELECT name FROM k2auth.roles", "alice is not allowed to perform");
        ok(admin, "ASSIGN ROLE readers TO USER alice");
        // Same session as the refusal above: the role assigned in between takes effect without a
        // new login.
        assertTrue(ok(alice, "CQL SELECT name FROM k2auth.roles ORDER BY name").contains("\"readers\""));
        fails(alice, "CREATE ROLE x", "alice is not allowed to perform");
        // LIST USERS gives one object per user, with the role names as a string.
        assertTrue(ok(admin, "LIST USERS").contains("{\"user\":\"alice\",\"super user\":false,\"roles\":\"readers\"}"));
    }

    @Test
    void permissionsComeThroughRolesAndGoWithRevoke() throws Exception {
        String admin = login("admin", "admin");
        ok(admin, "CREATE USER bob WITH PASSWORD 'b1'");
        ok(admin, "CREATE ROLE deployers");
        ok(admin, "ASSIGN ROLE deployers TO USER bob");
        permitted(admin, "DEPLOY", "bob", false);
        ok(admin, "GRANT DEPLOY ON * TO deployers");
        permitted(admin, "DEPLOY", "bob", true);
        permitted(admin, "READ", "bob", false);
        permitted(admin, "READ", "admin", true);
        ok(admin, "REVOKE DEPLOY ON * FROM deployers");
        permitted(admin, "DEPLOY", "bob", false);
        // Once the only grant is revoked, a second revoke finds nothing and fails.
        fails(admin, "REVOKE DEPLOY ON * FROM deployers", "No Permissions were found for Role 'deployers'");
        // EDIT_ROLE on one LU lets bob grant on that LU only, whichever resource the list names first
        ok(admin, "GRANT EDIT_ROLE ON Customer TO deployers");
        String bob = login("bob", "b1");
        // Bob holds EDIT_ROLE only on Customer, so a list that also names * is refused even though
        // Customer comes first.
        fails(bob, "GRANT READ ON Customer, * TO deployers", "bob is not allowed to perform EDIT_ROLE");
        ok(bob, "GRANT READ ON Customer TO deployers");

        ok(admin, "GRANT READ ON * TO deployers");
        permitted(admin, "READ", "bob", true);
        ok(admin, "REVOKE ROLE deployers FROM USER bob");
        // Removing the role from the user takes away READ, which only came through that role.
        permitted(admin, "READ", "bob", false);
    }

    @Test
    void alterUserChangesPasswordAndSuperuserAndWrongPasswordIsRefused() throws Exception {
        String admin = login("admin", "admin");
        ok(admin, "CREATE USER carol WITH PASSWORD 'c1'");
        String carol = login("carol", "c1");
        ok(carol, "ALTER USER carol WITH PASSWORD 'c2'");
        // The old password now gets 401 from authenticate.
        assertEquals(401, TestServer.authenticate("carol", "c1").statusCode());
        carol = login("carol", "c2");
        fails(carol, "ALTER USER admin WITH PASSWORD 'x'", "carol is not allowed to alter user admin");
        fails(carol, "ALTER USER carol SUPERUSER", "carol is not allowed to grant superuser to user carol");

        // Carol's open session picks up SUPERUSER and then NOSUPERUSER without logging in again.
        ok(admin, "ALTER USER carol SUPERUSER");
        ok(carol, "CREATE ROLE made_by_carol");
        ok(admin, "ALTER USER carol NOSUPERUSER");
        fails(carol, "CREATE ROLE made_by_carol_2", "carol is not allowed to perform");
    }

    @Test
    void tokensLogInWithTheirRolesAndSecuredTokensNeedTheirSecret() throws Exception {
        String admin = login("admin", "admin");
        ok(admin, "CREATE ROLE token_readers");
        ok(admin, "GRANT READ ON * TO token_readers");
        ok(admin, "CREATE TOKEN tok_plain");
        // Duplicate token names are refused with the name in the message, and a name with a space
        // is rejected as invalid.
        fails(admin, "CREATE TOKEN tok_plain", "tok_plain");
        fails(admin, "CREATE TOKEN 'tok bad'", "Invalid token name");
        ok(admin, "ASSIGN ROLE token_readers TO TOKEN tok_plain");
        fails(admin, "ASSIGN ROLE token_readers TO TOKEN tok_none", "Token 'tok_none' doesn't exist");

        // An unsecured token logs in with its name alone and gets only the rights of its roles.
        String token = loginByApikey("tok_plain");
        assertTrue(ok(token, "CQL SELECT count(*) AS n FROM k2auth.roles").contains("\"n\""));
        fails(token, "CREATE ROLE x", "is not allowed to perform");

        String secured = ok(admin, "CREATE TOKEN tok_secured SECURED");
        // A secured token's creation returns one row with a Secretkey of at least 20 letters,
        // digits, '_' or '-'.
        assertTrue(secured.matches("\\[\\{\"Secretkey\":\"[A-Za-z0-9_-]{20,}\"}]"), secured);
        // Without its secret a secured token gets 401, the same as a token that doesn't exist.
        assertEquals(401, apikey("tok_secured").statusCode());
        assertEquals(401, apikey("tok_unknown").statusCode());
        // A token with no roles lists its roles as an empty string.
        assertTrue(ok(admin, "LIST TOKENS").contains("{\"token\":\"tok_secured\",\"secured\":true,\"roles\":\"\"}"));

        // the open session follows the token: its roles now, and no session once it is dropped
        ok(admin, "REVOKE ROLE token_readers FROM TOKEN tok_plain");
        fails(token, "CQL SELECT 1", "is not allowed to perform");
        ok(admin, "ASSIGN ROLE token_readers TO TOKEN tok_plain");
        ok(token, "CQL SELECT 1");
        ok(admin, "DROP TOKEN tok_plain");
        // After DROP TOKEN, the session opened with it gets 401 instead of a command error.
        assertEquals(401, command(token, "CQL SELECT 1").statusCode());
    }

    @Test
    void securedTokenLogsInWithItsSecretKeyOnly() throws Exception {
        String admin = login("admin", "admin");
        ok(admin, "CREATE USER sam WITH PASSWORD 's1'");
        ok(admin, "CREATE ROLE sec_readers");
        ok(admin, "GRANT READ ON * TO sec_readers");
        // Captures the secret key from the creation result so it can be sent as the password form
        // field.
        Matcher m = Pattern.compile("\"Secretkey\":\"([^\"]+)\"").matcher(ok(admin, "CREATE TOKEN tok_sam USER sam SECURED"));
        assertTrue(m.find());
        ok(admin, "ASSIGN ROLE sec_readers TO TOKEN tok_sam");
        assertEquals(401, apikey("tok_sam&password=wrong").statusCode());
        HttpResponse<String> r = apikey("tok_sam&password=" + m.group(1));
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(ok(jwt(r), "CQL SELECT count(*) AS n FROM k2auth.roles").contains("\"n\""));
        // a user has one secret key: a second secured token of sam takes it
        assertEquals("[{\"Secretkey\":\"" + m.group(1) + "\"}]", ok(admin, "CREATE TOKEN tok_sam2 USER sam SECURED"));
        ok(admin, "ASSIGN ROLE sec_readers TO TOKEN tok_sam2");
        // The second token logs in with the key returned for the first.
        assertEquals(200, apikey("tok_sam2&password=" + m.group(1)).statusCode());
    }

    @Test
    void securityProfileOfARoleReplacesTablesWithItsViews() throws Exception {
        String admin = login("admin", "admin");
        // The open_orders profile already exists on the server before this test assigns it.
        assertTrue(ok(admin, "LIST SECURITY_PROFILES").contains("{\"name\":\"open_orders\",\"description\":\"\"}"));
        ok(admin, "CREATE USER paula WITH PASSWORD 'p1'");
        ok(admin, "CREATE ROLE clerks");
        ok(admin, "GRANT READ ON * TO clerks");
        ok(admin, "ASSIGN ROLE clerks TO USER paula");
        ok(admin, "ASSIGN SECURITY PROFILE open_orders TO ROLE clerks");
        String paula = login("paula", "p1");
        // The session statements run in order; index 0 is the instance get, so r.get(1) and
        // r.get(2) are the two selects.
        JsonArray r = session(paula, "get Customer.1", "select order_id from orders", "select first_name, email from customer",
                "select * from _k2_sp_open_orders_orders");
        // Under the profile only order 11 comes back, against "10;11" once the profile is revoked
        // below.
        assertEquals("11", rows(r.get(1)));
        // Under the profile the email column is null.
        assertEquals("Ada|null", rows(r.get(2)));
        // Querying the profile's view by name directly is refused.
        assertEquals("Access to view '_k2_sp_open_orders_orders' is not permitted", error(r));
        ok(admin, "REVOKE SECURITY PROFILE open_orders FROM ROLE clerks");
        assertEquals("10;11", rows(session(paula, "get Customer.1", "select order_id from orders").get(1)));
    }

    @Test
    void grantWithAConditionCoversTheInstancesThatMeetIt() throws Exception {
        String admin = login("admin", "admin");
        ok(admin, "CREATE USER quinn WITH PASSWORD 'q1'");
        ok(admin, "CREATE ROLE first_customer");
        // A condition limits the grant to the Customer instances that meet it: Customer.1 is
        // readable and Customer.2 is not.
        ok(admin, "GRANT READ ON Customer WHERE customer_id = 1 TO first_customer");
        ok(admin, "ASSIGN ROLE first_customer TO USER quinn");
        String quinn = login("quinn", "q1");
        assertEquals("Ada", rows(session(quinn, "get Customer.1", "select first_name from customer").get(1)));
        assertTrue(error(session(quinn, "get Customer.2")).contains("Access to [Customer.2] by user quinn isn't authorized"));
        // a condition that can't be evaluated covers nothing; one that doesn't parse whole is refused
        ok(admin, "GRANT READ ON Customer WHERE no_such_column = 2 TO first_customer");
        assertTrue(error(session(quinn, "get Customer.2")).contains("isn't authorized"));
        // The extra '=' leaves the condition unparsed, so the grant is refused with "expected a
        // condition".
        fails(admin, "GRANT READ ON Customer WHERE customer_id = = 2 TO first_customer", "expected a condition");
    }

    @Test
    void webCallAuditMasksThePasswordAsTheCommandsOwnAuditDoes() throws Exception {
        String admin = login("admin", "admin");
        // Spelling variants whose passwords must all be masked: underscore command names, PASSWORD
        // without WITH, and a double-quoted password containing a space.
        ok(admin, "CREATE USER audited WITH PASSWORD 'Pw_clear1'");
        ok(admin, "ALTER_USER audited WITH PASSWORD 'Pw_clear2'");
        ok(admin, "CREATE_USER audited2 PASSWORD 'Pw_clear3'");
        ok(admin, "CREATE USER audited4 PASSWORD \"Dora Pw_clear5\"");
        // The URL-encoded command is "CREATE USER audited3 PASSWORD ?", with the params
        // ["Pw_clear4"], so the password comes only through the params.
        HttpResponse<String> r = TestServer.send(TestServer.request("fabric-command?command=CREATE%20USER%20audited3%20PASSWORD%20%3F&params="
                + "%5B%22Pw_clear4%22%5D").header("Cookie", admin));
        assertEquals(200, r.statusCode(), r.body());
        // Picks the audit rows by matching params against "audited", which covers all five created
        // or altered users.
        String audit = ok(admin, "CQL SELECT action, query, params FROM k2audit.audit WHERE params LIKE '%audited%'");
        // The first CREATE USER is expected twice, once with "with" and once with "WITH", and both
        // have the password masked.
        assertTrue(audit.contains("CREATE USER audited with PASSWORD ****") && audit.contains("CREATE USER audited WITH PASSWORD ****"), audit);
        assertTrue(audit.contains("ALTER_USER audited WITH PASSWORD ****") && audit.contains("CREATE_USER audited2 PASSWORD ****")
                && audit.contains("CREATE USER audited4 PASSWORD ****"), audit);
        // The placeholder stays as is, and the parameter is masked inside the JSON-escaped params
        // array; the backslashes are the escape layers of that JSON as it appears in the result.
        assertTrue(audit.contains("CREATE USER audited3 PASSWORD ?") && audit.contains("[\\\\\\\"****\\\\\\\"]"), audit);
        // No clear-text password may appear anywhere in the audit result.
        assertFalse(audit.contains("Pw_clear"), audit);
    }

    @Test
    void unknownRolesAndProfilesAreRefusedAndDropsRemove() throws Exception {
        String admin = login("admin", "admin");
        ok(admin, "CREATE USER dave WITH PASSWORD 'd1'");
        // Assigning or granting to an unknown role fails with a "doesn't exist" message.
        fails(admin, "ASSIGN ROLE no_such_role TO USER dave", "Role 'no_such_role' doesn't exist");
        fails(admin, "GRANT READ ON * TO no_such_role", "Role 'no_such_role' doesn't exist");
        // CREATE ROLE admin is refused with a message naming admin.
        fails(admin, "CREATE ROLE admin", "admin");
        ok(admin, "CREATE ROLE profiled");
        fails(admin, "ASSIGN SECURITY PROFILE no_such_profile TO ROLE profiled", "Security profile 'no_such_profile' does not exists");
        // Unlike the assign, revoking an unknown profile succeeds.
        ok(admin, "REVOKE SECURITY PROFILE no_such_profile FROM ROLE profiled");

        ok(admin, "CREATE TOKEN tok_drop");
        ok(admin, "ASSIGN ROLE profiled TO USER dave");
        ok(admin, "DROP ROLE profiled");
        fails(admin, "DROP ROLE profiled", "doesn't exist");
        // Dropping a role also removes it from its users, so dave's roles become an empty string.
        assertTrue(ok(admin, "LIST USERS").contains("{\"user\":\"dave\",\"super user\":false,\"roles\":\"\"}"));
        ok(admin, "DROP TOKEN tok_drop");
        fails(admin, "DROP TOKEN tok_drop", "doesn't exist");
        ok(admin, "DROP USER dave");
        // A dropped user can no longer authenticate.
        assertEquals(401, TestServer.authenticate("dave", "d1").statusCode());
        // Admin can't drop its own user.
        fails(admin, "DROP USER admin", "Users aren't allowed to DROP themselves");
    }

    @Test
    void masterKeyRotationRekeysAndSystemDbAnswers() throws Exception {
        String admin = login("admin", "admin");
        ok(admin, "CREATE TOKEN tok_before_key");
        // Reads one stored encrypted token value to hand to REKEY.
        Matcher m = Pattern.compile("\"enc_tok\":\"([^\"]+)\"").matcher(ok(admin, "CQL SELECT enc_tok FROM k2auth.credentials WHERE user = '' LIMIT 1"));
        assertTrue(m.find());
        String encrypted = m.group(1);

        assertTrue(ok(admin, "ACTIVATE_KEY name=key_one").contains("new key activated - 'key_one'"));
        // Rekeying returns the value re-encrypted, with a prefix that names the active key,
        // key_one.
        assertTrue(ok(admin, "REKEY ENCRYPTED a='" + encrypted + "'").contains("\"encrypted_value\":\"~encsMK0~key_one:"));
        // A master key name can be activated only once.
        fails(admin, "ACTIVATE_KEY name=key_one", "Master key 'key_one' already exists");
        assertTrue(ok(admin, "ACTIVATE_KEY name=key_two").contains("new key activated - 'key_two'"));
        ok(admin, "CREATE TOKEN tok_after_key");
        String tokens = ok(admin, "LIST TOKENS");
        // Tokens created before and after two key activations are both still listed.
        assertTrue(tokens.contains("\"tok_before_key\"") && tokens.contains("\"tok_after_key\""), tokens);

        // System commands answer too: TIME reports the internal DB delta, and CLUSTER_STATUS
        // reports the local node as ALIVE.
        assertTrue(ok(admin, "TIME").contains("\"internalDb_delta_ms\""));
        assertTrue(ok(admin, "CLUSTER_STATUS").contains("\"status\":\"ALIVE\",\"notes\":\"local node\""));
    }
}
