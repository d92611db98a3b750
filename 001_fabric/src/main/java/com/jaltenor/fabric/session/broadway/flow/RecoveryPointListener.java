/*
 * Saves a recovery point each time the flow hands it serialized state. Each call wraps the current
 * session scope and the given data into one JSON object. It writes that object under the recovery
 * id with the fixed tries, max retries, ttl and first execution, and with the current time as last
 * execution.
 */
package com.jaltenor.fabric.session.broadway.flow;

import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.broadway.flow.BroadwayRecoveryPointDao.BroadwayRecoveryPoint;

import java.util.function.Consumer;
import java.util.function.Supplier;

class RecoveryPointListener implements Consumer<String> {
    /**
     * JSON keys that FROM_RECOVERY reads back.
     */
    public static final String SCOPE = "sessionScope";
    public static final String DATA = "data";
    final String name;
    /**
     * Called on every accept, so the scope is captured at save time.
     */
    final Supplier<String> sessionScope;
    final int ttl;
    final int maxRetries;
    final int tries;
    final long firstExecution;

    RecoveryPointListener(String name, int ttl, int tries, int maxRetries, Supplier<String> sessionScope, long firstExecution) {
        this.name = name;
        this.ttl = ttl;
        this.maxRetries = maxRetries;
        this.tries = tries;
        this.sessionScope = sessionScope;
        this.firstExecution = firstExecution;
    }

    @Override
    public void accept(String data) {
        // Only last execution changes between saves in one run; tries stays the value given at
        // construction.
        BroadwayRecoveryPoint broadwayRecoveryPoint = new BroadwayRecoveryPoint(name, firstExecution, Time.now(), tries, maxRetries, ttl,
                concat(sessionScope.get(), data));

        // Writes through the shared DAO, passing the same ttl as the row's expiry.
        Util.rte(() -> FlowRecovery.dao.write(broadwayRecoveryPoint, ttl));
    }

    String concat(String sessionScope, String data) {
        // Produces an object such as {"sessionScope": scope, "data": data}.
        return Json.get().toJson(Util.map(SCOPE, sessionScope, DATA, data));
    }
}
