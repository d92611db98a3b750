package com.jaltenor.cdbms.interfaces;

/**
 * Types shared by the connections of the project interfaces.
 */
public interface ConnectionInterface {

    /** A named file sent with a message. */
    interface Attachment {
        String getName();

        byte[] getContent();
    }
}
