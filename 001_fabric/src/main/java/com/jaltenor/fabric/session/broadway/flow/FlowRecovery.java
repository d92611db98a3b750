/*
 * Static entry point for recovery points: it holds one shared DAO, builds listeners that save
 * points, reads and deletes points by id, and loads the broadway configuration section. Config
 * supplies the defaults FlowBuilder uses when neither the caller nor a stored point gives a ttl or
 * retry limit.
 */
package com.jaltenor.fabric.session.broadway.flow;

import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class FlowRecovery {

    /**
     * Shared by read, clean and RecoveryPointListener.accept, which writes through it directly.
     */
    static final BroadwayRecoveryPointDao dao = new BroadwayRecoveryPointDao();

    public static Consumer<String> listener(String recoveryId, int tries, int maxRetries, int ttl, long firstExecution, Supplier<String> sessionScope) {
        // The argument order differs from the listener constructor's: ttl comes before tries
        // there.
        return new RecoveryPointListener(recoveryId, ttl, tries, maxRetries, sessionScope, firstExecution);
    }

    public static Optional<BroadwayRecoveryPointDao.BroadwayRecoveryPoint> read(String recoveryId) throws IOException {
        return dao.read(recoveryId);
    }

    public static void clean(String recoveryId) {
        dao.delete(recoveryId);
    }

    public static Config config() {
        // Loaded on each call rather than held in a field here.
        return Configurator.load(Config.class);
    }

    /**
     * Not instantiable; only the static members are used.
     */
    private FlowRecovery() {
    }

    @Settings.section("broadway")
    public static class Config extends Settings {
        @Settings.description("time to live in seconds for the recovery point, default 24 hours")
        @Settings.defaultValue("86400")
        @Settings.update(true)
        public int RECOVERY_TTL_SEC = 24 * 60 * 60;

        @Settings.description("max retires until deleted from recovery point")
        @Settings.defaultValue("3")
        @Settings.update(true)
        public int RECOVERY_MAX_RETRIES = 3;

    }
}
