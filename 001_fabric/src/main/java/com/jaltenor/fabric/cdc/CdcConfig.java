package com.jaltenor.fabric.cdc;

import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;

/**
 * Settings of CDC (change data capture) publishing.
 */
public class CdcConfig extends Settings {
    public static final CdcConfig INSTANCE = Configurator.load(CdcConfig.class);

    @Settings.update(true)
    @Settings.description("CDC publish mode; OFF disables publishing of CDC messages")
    public String CDC_PUBLISH_MODE = "ON";

    @Settings.description("Queue size of the asynchronous CDC message handler; 0 sends synchronously")
    public int ASYNC_HANDLER_QUEUE_SIZE = 0;

    @Settings.description("Affinity of the CDC consumer jobs; empty for any node")
    public String CDC_CONSUMER_JOB_AFFINITY = "";
}
