package com.jaltenor.cdbms.interfaces;

/**
 * A non-JDBC interface that a parser or a job reads from.
 */
public interface GenericInterface {

    /** Whether the interface runs as a job of its own (a listener). */
    boolean isExecutableJob();

    /** The affinity of the interface job, or empty for any node. */
    String getAffinity();
}
