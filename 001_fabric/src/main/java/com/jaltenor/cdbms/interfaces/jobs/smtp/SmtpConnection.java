package com.jaltenor.cdbms.interfaces.jobs.smtp;

import com.jaltenor.cdbms.interfaces.ConnectionInterface;
import com.jaltenor.cdbms.interfaces.GenericConnection;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A connection to an SMTP mail interface: one mail transport, connected (and authenticated when a
 * user is given) at the first email and closed with the connection. Each email goes from the
 * interface's sender address to all recipients, with the body as plain text or HTML and the
 * attachments as further parts.
 */
public class SmtpConnection implements GenericConnection {
    private static final Log log = Log.a(SmtpConnection.class);

    private final Session session;
    private final String user;
    private final String password;
    private final String from;
    private Transport transport;

    /**
     * @param session  the mail session holding the server settings (host, port, TLS, timeouts)
     * @param user     the user to log in with, or empty to send without authentication
     * @param password the user's password
     * @param from     the sender address
     */
    public SmtpConnection(Session session, String user, String password, String from) {
        this.session = session;
        this.user = user;
        this.password = password;
        this.from = from;
    }

    /**
     * Connects the transport unless it is connected already.
     */
    Transport transport() throws MessagingException {
        if (transport == null || !transport.isConnected()) {
            Transport t = session.getTransport();
            if (Util.isEmpty(user)) {
                t.connect();
            } else {
                t.connect(user, password);
            }
            transport = t;
        }
        return transport;
    }

    @Override
    public void sendEmail(String subject, String body, boolean isHtml, ConnectionInterface.Attachment[] attachments, String[] recipients) throws Exception {
        if (recipients == null || recipients.length == 0) {
            throw new IllegalArgumentException("An email needs at least one recipient");
        }
        MimeMessage message = new MimeMessage(session);
        if (!Util.isEmpty(from)) {
            message.setFrom(new InternetAddress(from));
        } else {
            message.setFrom();
        }
        for (String r : recipients) {
            message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(r));
        }
        message.setSubject(Util.def(subject, ""), StandardCharsets.UTF_8.name());
        message.setSentDate(new Date());

        MimeBodyPart text = new MimeBodyPart();
        if (isHtml) {
            text.setContent(Util.def(body, ""), "text/html; charset=UTF-8");
        } else {
            text.setText(Util.def(body, ""), StandardCharsets.UTF_8.name());
        }
        MimeMultipart content = new MimeMultipart();
        content.addBodyPart(text);
        if (attachments != null) {
            for (ConnectionInterface.Attachment a : attachments) {
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(a.getContent(), "application/octet-stream")));
                part.setFileName(a.getName());
                content.addBodyPart(part);
            }
        }
        message.setContent(content);
        message.saveChanges();
        transport().sendMessage(message, message.getAllRecipients());
    }

    @Override
    public void close() {
        if (transport != null) {
            try {
                transport.close();
            } catch (MessagingException e) {
                log.warn("Closing the mail transport failed", e);
            }
            transport = null;
        }
    }

    /** An attachment held in memory. */
    public static class SimpleAttachment implements ConnectionInterface.Attachment {
        private final String name;
        private final byte[] content;

        public SimpleAttachment(String name, byte[] content) {
            this.name = name;
            this.content = content;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public byte[] getContent() {
            return content;
        }
    }
}
