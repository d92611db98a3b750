package com.jaltenor.fabric.auditing;

import com.jaltenor.fabric.common.ini.Settings;

/**
 * Audit settings: whether auditing is on, and the classes that persist and filter audit records.
 */
public class AuditConfig extends Settings {
    @Settings.description("ON enables auditing")
    public String AUDIT = "OFF";

    @Settings.description("The class name of the audit persistence strategy (an AuditBeanPersistence); the default writes to the system DB's audit keyspace")
    public String AUDIT_PERSISTENCE_STRATEGY = "com.jaltenor.fabric.auditing.persistence.SystemDbAuditPersistence";

    @Settings.description("The class name of the audit filter strategy (an AuditingFilter); empty audits every event")
    public String AUDIT_FILTER_STRATEGY = "";

    public AuditConfig() {
    }
}
