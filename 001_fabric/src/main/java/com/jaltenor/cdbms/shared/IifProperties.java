package com.jaltenor.cdbms.shared;

import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;

/**
 * Settings of the instance finder: where pending delta updates are kept and whether instances of
 * non-proactive LUs may be updated asynchronously from the source.
 */
public class IifProperties extends Settings {

    /**
     * Where pending delta updates are stored.
     */
    public enum DeltaType {
        /** On the message broker's topics. */
        KAFKA,
        /** In tables partitioned by instance range, each range owned by one node. */
        PARTITIONED
    }

    @Settings.description("Storage of pending delta updates [KAFKA, PARTITIONED]")
    public DeltaType DELTA_STORAGE = DeltaType.KAFKA;

    @Settings.description("Apply source updates asynchronously also for LUs that are not proactive")
    public boolean ALLOW_ASYNC_SOR = false;

    public IifProperties() {
    }

    public static IifProperties getInstance() {
        return Configurator.load(IifProperties.class);
    }

    public DeltaType getDeltaStorage() {
        return DELTA_STORAGE;
    }

    public boolean isAllowAsyncSOR() {
        return ALLOW_ASYNC_SOR;
    }
}
