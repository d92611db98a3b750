/*
 * Runs as a long-lived job. process checks its arguments, resolves the consumer for the CDC type,
 * opens a pub/sub session and subscribes to the topic. It then loops over the received batches,
 * parses each record's JSON into a map and hands it to the consumer, and commits every batch once
 * its records are handled, failed ones included. quit, called from another thread, sets a volatile
 * flag that ends the loop after the current batch, and the session is closed on the way out.
 */
package com.jaltenor.fabric.cdc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.jaltenor.cdbms.interfaces.pubsub.PubSubMessageAPI;
import com.jaltenor.cdbms.jobs.Job;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoMessageSubscriber;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.pubsub.PubSubDefaults;
import com.jaltenor.fabric.search.SearchIndexer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The CDC_TRANSACTION_CONSUMER job of one CDC type: reads the CDC messages of its topic (args
 * topic, group_id, cdc_type) until it is stopped and hands each to the consumer of the type (the
 * "Search" type feeds the search index). A message its consumer fails on is logged and skipped.
 */
public class CdcConsumerJob extends Job {
    private static final Log log = Log.a(CdcConsumerJob.class);
    /**
     * LONG_OR_DOUBLE parses a whole JSON number as a Long and any other number as a Double, so 42
     * becomes 42L rather than 42.0.
     */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Type MESSAGE = new TypeToken<Map<String, Object>>() {
    }.getType();

    /**
     * The flag is volatile so that a value set by quit on another thread is seen by the polling
     * loop.
     */
    private volatile boolean quit;

    public CdcConsumerJob(String name, Map<String, String> args) {
        super(name);
    }

    @Override
    protected Object process(Map<String, String> args) throws Exception {
        String topic = args.get("topic");
        String type = args.get("cdc_type");
        if (Util.isEmpty(topic) || Util.isEmpty(type)) {
            throw new IllegalArgumentException("A CDC consumer job needs the arguments topic and cdc_type");
        }
        // The consumer is resolved before the session opens, so an unknown CDC type fails without
        // connecting to the broker.
        Consumer<Map<String, Object>> consumer = consumer(type);
        long handled = 0;
        long failed = 0;
        try (IoSession session = new PubSubMessageAPI().createSession(CdcConfig.INSTANCE.CDC_PUBSUB, new HashMap<>())) {
            if (session == null) {
                throw new IllegalStateException("No pub/sub section '" + CdcConfig.INSTANCE.CDC_PUBSUB + "' is configured");
            }
            Map<String, Object> subArgs = Util.map(PubSubDefaults.TOPIC.getName(), topic,
                    PubSubDefaults.POLL_TIMEOUT.getName(), CdcConfig.INSTANCE.CDC_CONSUMER_POLL_MS);
            if (!Util.isEmpty(args.get("group_id"))) {
                subArgs.put(PubSubDefaults.GROUP_ID.getName(), args.get("group_id"));
            }
            IoMessageSubscriber subscriber = session.subscriber(subArgs);
            log.info("CDC consumer of {} reads topic {}", type, topic);
            while (!quit && !Thread.currentThread().isInterrupted()) {
                for (IoMessageSubscriber.RecordBatch batch : subscriber.receiveBatch()) {
                    for (IoMessageSubscriber.Record record : batch) {
                        try {
                            // A value that is not a String, or JSON that is malformed, throws a
                            // RuntimeException here, and the record is counted as failed.
                            consumer.accept(GSON.fromJson((String) record.value(), MESSAGE));
                            handled++;
                        } catch (RuntimeException e) {
                            failed++;
                            log.error("CDC consumer of " + type + " failed on message " + record.value(), e);
                        }
                    }
                    // The commit runs once per batch, so records the consumer failed on are
                    // committed with the rest and are not read again by this loop.
                    session.commit();
                    // Leaving in the middle of a receive skips every batch after this one, and
                    // those batches are neither processed nor committed.
                    if (quit) {
                        break;
                    }
                }
            }
        }
        // The result reads, for example, "handled 10, failed 2".
        return "handled " + handled + ", failed " + failed;
    }

    @Override
    public void quit() {
        quit = true;
    }

    private static Consumer<Map<String, Object>> consumer(String cdcType) {
        if ("Search".equals(cdcType)) {
            return SearchIndexer::apply;
        }
        throw new IllegalArgumentException("No CDC consumer for the CDC type " + cdcType);
    }
}
