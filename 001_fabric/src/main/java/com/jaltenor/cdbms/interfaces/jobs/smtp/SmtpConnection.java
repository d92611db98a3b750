package com.jaltenor.cdbms.interfaces.jobs.smtp;

import com.jaltenor.cdbms.interfaces.ConnectionInterface;
import com.jaltenor.cdbms.interfaces.GenericConnection;

/**
 * A connection to an SMTP mail interface.
 */
public class SmtpConnection implements GenericConnection {

    @Override
    public void sendEmail(String subject, String body, boolean isHtml, ConnectionInterface.Attachment[] attachments, String[] recipients) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("gap");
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
