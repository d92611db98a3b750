package com.jaltenor.fabric.auditing.persistence;

import com.jaltenor.fabric.auditing.AuditBean;

/**
 * Stores audit records. A configured implementation is loaded by class name and needs a public
 * no-arg constructor.
 */
public interface AuditBeanPersistence {

    void persist(AuditBean bean) throws Exception;
}
