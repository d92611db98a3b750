/*
 * Holds the CDC settings, loaded once into INSTANCE when the class is first initialized; the
 * consumer jobs and the publisher read them through that field.
 */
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

    @Settings.description("The pub/sub section (its TYPE names the broker) CDC messages are published to and consumed from")
    public String CDC_PUBSUB = "default_pubsub";

    /**
     * This value is passed as the subscriber's poll timeout, so a stopped job may keep waiting
     * about this long before its loop sees the quit flag.
     */
    @Settings.description("Milliseconds a CDC consumer job waits for a message before it checks whether it was stopped")
    public long CDC_CONSUMER_POLL_MS = 500;
}
