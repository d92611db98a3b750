package com.jaltenor.fabric.auditing.persistence;

import com.jaltenor.fabric.auditing.AuditBean;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.internalDb.InternalDb;

import java.util.Arrays;

/**
 * The default audit persistence: one row per record in the audit table of the system DB's audit
 * keyspace, with the time it was persisted.
 */
public class SystemDbAuditPersistence implements AuditBeanPersistence {

    public SystemDbAuditPersistence() {
    }

    @Override
    public void persist(AuditBean bean) {
        InternalDb.instance.execute("INSERT INTO " + ClusterUtil.getAuditKeyspace() + ".audit"
                        + " (time, action, username, address, protocol, session_id, result, query, params) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                Arrays.asList(System.currentTimeMillis(), bean.getAction(), bean.getUsername(), bean.getAddress(), bean.getProtocol(),
                        bean.getSessionId(), bean.getResult(), bean.getQuery(), bean.getParams() == null ? null : Json.get().toJson(bean.getParams())));
    }
}
