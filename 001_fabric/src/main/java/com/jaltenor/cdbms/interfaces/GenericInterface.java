package com.jaltenor.cdbms.interfaces;

/**
 * A non-JDBC interface that a parser or a job reads from (an environment's {@code <GenericInterface>}).
 */
public interface GenericInterface {

    /** Whether the interface runs as a job of its own (a listener); a mail server or a chat endpoint does not. */
    default boolean isExecutableJob() {
        return false;
    }

    /** The affinity of the interface job, or empty for any node. */
    default String getAffinity() {
        return "";
    }
}
