package com.jaltenor.fabric.boot;

import java.util.Map;

/**
 * A part of the server that is started at boot and stopped at shutdown.
 */
public interface BootModule {
    /**
     * Starts the module.
     *
     * @param context the registry shared by the boot modules
     * @param params  the module's boot parameters
     */
    void start(BootContext context, Map<String, String> params) throws Exception;

    /**
     * Stops the module.
     */
    void stop(BootContext context);
}
