package com.jaltenor.fabric.boot;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FabricServerTest {

    @Test
    void startsAndAnswersIsAlive() throws Exception {
        HttpResponse<String> alive = TestServer.send(TestServer.request("isAlive").header("Accept", "application/json"));
        assertEquals(200, alive.statusCode());
        assertEquals("{\"status\":true}", alive.body());
    }

    @Test
    void adminLogsInWithConfiguredPasswordAndWrongPasswordIsRefused() throws Exception {
        HttpResponse<String> ok = TestServer.authenticate("admin", "admin");
        assertEquals(200, ok.statusCode());
        assertTrue(ok.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("jwt=") && c.contains("HttpOnly")));

        assertEquals(401, TestServer.authenticate("admin", "wrong").statusCode());
        assertEquals(401, TestServer.authenticate("nobody", "admin").statusCode());
    }

    @Test
    void protectedEndpointNeedsTheJwt() throws Exception {
        assertEquals(401, TestServer.send(TestServer.request("status")).statusCode());
        String jwt = TestServer.jwtCookie(TestServer.authenticate("admin", "admin"));
        assertEquals(200, TestServer.send(TestServer.request("status").header("Cookie", jwt)).statusCode());
        assertEquals(401, TestServer.send(TestServer.request("status").header("Cookie", jwt + "x")).statusCode());
    }
}
