/*
 * Checks the SMTP interface end to end against a small SMTP server that runs in the test process.
 * serveOne runs on a pool thread through CompletableFuture, accepts the one connection on the port
 * the test bound with port 0, answers each command and keeps every line the client sent.
 * sendsEmail builds the interface from a settings map, sends one mail to two recipients with an
 * attachment, waits for the recorded dialogue and checks its joined text. rules covers the
 * settings and argument checks and opens no socket.
 */
package com.jaltenor.cdbms.interfaces.jobs.smtp;

import com.jaltenor.cdbms.interfaces.ConnectionInterface;
import com.jaltenor.cdbms.interfaces.GenericConnection;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SMTP interface sends an email (login, sender, recipients, subject, HTML body, attachment) to
 * a tiny SMTP listener the test runs on a free local port; the listener records the dialogue.
 */
class SmtpConnectionTest {

    /**
     * Serves one SMTP client, answering every command with success; returns the lines it read.
     */
    private static List<String> serveOne(ServerSocket server) throws Exception {
        // Holds every line read, including the message body lines between DATA and the lone dot,
        // so the assertions can look at headers and MIME parts as well as commands.
        List<String> lines = new ArrayList<>();
        try (Socket s = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
            // The greeting has to come first because an SMTP client waits for the 220 before it
            // sends EHLO; print does not trigger PrintWriter's autoflush (only println, printf and
            // format do), hence the explicit flushes.
            out.print("220 localhost ESMTP test\r\n");
            out.flush();
            // True while inside the message body; there every line is only recorded until the
            // terminating ".".
            boolean data = false;
            for (String line; (line = in.readLine()) != null; ) {
                lines.add(line);
                if (data) {
                    // For example "Subject: Report" keeps data true, while "." turns it false and
                    // gets the single "250 queued" reply for the whole message.
                    data = !line.equals(".");
                    if (!data) {
                        out.print("250 queued\r\n");
                    }
                } else if (line.startsWith("EHLO")) {
                    // A multi-line reply: "250-" marks a continuation and "250 " the last line.
                    // Advertising AUTH PLAIN lets the client log in with the one-line AUTH PLAIN
                    // command that the test decodes.
                    out.print("250-localhost\r\n250 AUTH PLAIN\r\n");
                } else if (line.startsWith("AUTH")) {
                    out.print("235 authenticated\r\n");
                } else if (line.equals("DATA")) {
                    data = true;
                    out.print("354 go on\r\n");
                } else if (line.equals("QUIT")) {
                    out.print("221 bye\r\n");
                    // The flush at the end of the loop is skipped by break, so the 221 reply is
                    // flushed here.
                    out.flush();
                    break;
                } else {
                    // MAIL FROM, RCPT TO and any other command are simply accepted.
                    out.print("250 OK\r\n");
                }
                out.flush();
            }
        }
        // Also reached when the client closes the socket without QUIT, since readLine then returns
        // null.
        return lines;
    }

    @Test
    void sendsEmail() throws Exception {
        // Port 0 lets the OS pick a free port. The socket stays open until the test ends, so the
        // accept in serveOne sees the client's connection.
        try (ServerSocket server = new ServerSocket(0)) {
            // Checked exceptions are wrapped so that a server failure surfaces through
            // dialogue.get as an ExecutionException.
            CompletableFuture<List<String>> dialogue = CompletableFuture.supplyAsync(() -> {
                try {
                    return serveOne(server);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // All settings are strings, including the port taken from the bound socket.
            SmtpInterface smtp = new SmtpInterface("mail", Map.of("Host", "127.0.0.1", "Port", String.valueOf(server.getLocalPort()),
                    "User", "fabric", "Password", "secret", "From", "fabric@example.com", "Timeout", "10"));
            try (GenericConnection c = smtp.getGenericConnection()) {
                c.sendEmail("Report", "<b>done</b>", true,
                        new ConnectionInterface.Attachment[]{new SmtpConnection.SimpleAttachment("rows.csv", "a,b\n1,2\n".getBytes())},
                        new String[]{"ops@example.com", "dev@example.com"});
            }
            // Waits at most 10 seconds, so a stuck dialogue fails with a TimeoutException instead
            // of hanging the build.
            String all = String.join("\n", dialogue.get(10, TimeUnit.SECONDS));
            String auth = all.lines().filter(l -> l.startsWith("AUTH PLAIN ")).findFirst().orElseThrow();
            // The AUTH PLAIN payload is base64 of "authzid NUL user NUL password". substring(11)
            // skips the 11 characters of "AUTH PLAIN ", and endsWith accepts any authorization
            // identity before the first NUL.
            assertTrue(new String(Base64.getDecoder().decode(auth.substring(11))).endsWith("\0fabric\0secret"), all);
            assertTrue(all.contains("MAIL FROM:<fabric@example.com>"), all);
            assertTrue(all.contains("RCPT TO:<ops@example.com>") && all.contains("RCPT TO:<dev@example.com>"), all);
            assertTrue(all.contains("Subject: Report") && all.contains("text/html") && all.contains("<b>done</b>"), all);
            assertTrue(all.contains("filename=rows.csv"), all);
        }
    }

    @Test
    void rules() {
        // Empty settings are refused when the interface is constructed, whereas Host alone is
        // enough to construct it.
        assertThrows(IllegalArgumentException.class, () -> new SmtpInterface("mail", Map.of()));
        SmtpInterface smtp = new SmtpInterface("mail", Map.of("Host", "127.0.0.1"));
        assertEquals("SMTP", smtp.getInterfaceTypeName());
        // Sending with an empty recipient array is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> smtp.getGenericConnection().sendEmail("s", "b", false, null, new String[0]));
    }
}
