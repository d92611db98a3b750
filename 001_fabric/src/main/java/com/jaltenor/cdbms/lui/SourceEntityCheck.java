package com.jaltenor.cdbms.lui;

/**
 * Checks whether an instance still exists in the source of an LU's root population.
 */
public interface SourceEntityCheck {

    boolean existsInSource(String entityId) throws Exception;

    /** Releases the connections and statements the check holds. */
    void releaseResources() throws Exception;
}
