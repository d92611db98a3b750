package com.jaltenor.cdbms.interfaces;

/**
 * A connection to a non-JDBC interface.
 */
public interface GenericConnection extends AutoCloseable {

    /** Sends one email through the interface. */
    void sendEmail(String subject, String body, boolean isHtml, ConnectionInterface.Attachment[] attachments, String[] recipients) throws Exception;

    @Override
    void close();
}
