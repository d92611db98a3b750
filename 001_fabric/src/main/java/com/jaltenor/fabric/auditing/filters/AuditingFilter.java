package com.jaltenor.fabric.auditing.filters;

import com.jaltenor.fabric.auditing.AuditBean;

/**
 * Decides which audit records are persisted. A configured implementation is loaded by class name
 * and needs a public no-arg constructor.
 */
@FunctionalInterface
public interface AuditingFilter {

    /**
     * True to persist the record.
     */
    boolean filter(AuditBean bean);
}
