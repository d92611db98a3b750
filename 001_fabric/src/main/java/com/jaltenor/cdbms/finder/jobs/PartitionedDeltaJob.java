package com.jaltenor.cdbms.finder.jobs;

import com.jaltenor.cdbms.finder.IidFinderApiFields;
import com.jaltenor.cdbms.finder.PartitionedDeltaService;
import com.jaltenor.cdbms.jobs.Job;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoMessageSubscriber;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.pubsub.PubSubDefaults;
import com.jaltenor.mdbf.event.DataChangeMessage;

import java.util.Map;

/**
 * A PARTITIONED_DELTA_JOB of an LU (args lu, topic): reads the delta updates published to the LU's delta topic
 * and adds each to the partitioned delta of its instance, until it is stopped. While another job of the LU
 * reads the topic (the in-memory broker has one reader per topic), it waits as a standby.
 */
public class PartitionedDeltaJob extends Job {
    private static final Log log = Log.a(PartitionedDeltaJob.class);
    private static final long POLL_MS = 500;

    private volatile boolean quit;

    public PartitionedDeltaJob(String name, Map<String, String> args) {
        super(name);
    }

    @Override
    protected Object process(Map<String, String> args) throws Exception {
        String lu = args.get("lu");
        String topic = args.get("topic");
        long added = 0;
        try (IoSession session = IidFinderJobUtils.pubSub("partitioned_delta")) {
            IoMessageSubscriber subscriber = null;
            while (subscriber == null && !quit) {
                try {
                    subscriber = session.subscriber(Util.map(PubSubDefaults.TOPIC.getName(), topic, PubSubDefaults.GROUP_ID.getName(), name,
                            PubSubDefaults.POLL_TIMEOUT.getName(), POLL_MS));
                } catch (IllegalStateException e) {
                    Util.sleep(POLL_MS);
                }
            }
            while (!quit && !Thread.currentThread().isInterrupted()) {
                for (IoMessageSubscriber.RecordBatch batch : subscriber.receiveBatch()) {
                    for (IoMessageSubscriber.Record record : batch) {
                        DataChangeMessage message = DataChangeMessage.fromJson(record.value());
                        String iid = (String) message.get(IidFinderApiFields.IID);
                        if (!lu.equals(message.get(IidFinderApiFields.LU)) || Util.isEmpty(iid)) {
                            log.warn("Partitioned delta of {}: message skipped, not of an instance of the LU: {}", lu, message);
                            continue;
                        }
                        PartitionedDeltaService.getInstance().addUpdate(lu, iid, message);
                        added++;
                    }
                    session.commit();
                }
            }
        }
        return "added " + added;
    }

    @Override
    public void quit() {
        quit = true;
    }
}
