/*
 * Tests the in-memory broker reached through a broker:memory IoSession. Each test instance uses
 * its own random topic, and sessions built by session() carry that topic and a poll timeout in
 * their properties. The tests cover ordering and offsets, the topic requirement, the
 * one-subscriber rule and the queue size limit. They also cover seek, abort, and the difference
 * between rollback, which redelivers, and commit, which forgets.
 */
package com.jaltenor.fabric.common.io.basic.pubsub;

import com.jaltenor.fabric.common.io.IoMessageSubscriber;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.IoProviderService;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InMemoryPubSubTest {
    /**
     * A new random name for each test instance keeps the tests' records apart on the broker.
     */
    private final String topic = "t-" + UUID.randomUUID();

    /** A session whose props name the topic, so publishers and subscribers need no arguments. */
    private IoSession session() throws Exception {
        // Map.of is immutable, so the properties are copied into a HashMap before being handed to
        // the session.
        return IoProviderService.instance().createSession("broker:memory", new HashMap<>(Map.of("TOPIC", topic, "POLL_TIMEOUT", 50L)));
    }

    private static Map<String, Object> none() {
        return new HashMap<>();
    }

    /**
     * Relies on the receive iteration ending once no records are left, so it returns every value
     * then queued, in order.
     */
    private static List<Object> drain(IoMessageSubscriber sub) throws Exception {
        List<Object> values = new ArrayList<>();
        for (Iterable<Object> batch : sub.receive()) batch.forEach(values::add);
        return values;
    }

    @Test
    void publishedRecordsAreReceivedInOrderWithOffsets() throws Exception {
        try (IoSession s = session()) {
            s.publisher(none()).send("a", none());
            s.publisher(none()).send("b", none());
            // sendSync returns the stored record. Offsets start at 0, so the third record gets
            // offset 2.
            IoMessageSubscriber.Record last = s.publisher(none()).sendSync("c", none());
            assertEquals(2L, last.get(IoMessageSubscriber.Record.OFFSET));
            assertEquals(List.of("a", "b", "c"), drain(s.subscriber(none())));
        }
    }

    @Test
    void topicIsRequiredAndOnlyOneSubscriberAllowed() throws Exception {
        try (IoSession noTopic = IoProviderService.instance().createSession("broker:memory", none())) {
            // Without TOPIC the publisher fails when sending, while the subscriber fails as soon
            // as it is created.
            assertThrows(RuntimeException.class, () -> noTopic.publisher(none()).send("x", none()));
            assertThrows(IllegalStateException.class, () -> noTopic.subscriber(none()));
        }
        try (IoSession s = session(); IoSession other = session()) {
            IoMessageSubscriber first = s.subscriber(none());
            // Only one subscriber per topic is allowed, so the second session is refused until the
            // first subscriber closes.
            assertThrows(IllegalStateException.class, () -> other.subscriber(none()));
            first.close();
            other.subscriber(none());
        }
    }

    @Test
    void queueLimitDropsOldestWhileUnsubscribed() throws Exception {
        try (IoSession s = session()) {
            for (String v : List.of("a", "b", "c")) {
                // With a maximum of 2 and nobody subscribed, the third send drops a, the oldest
                // record.
                s.publisher(new HashMap<>(Map.of("IN_MEMORY_QUEUE_MAX_SIZE", 2))).send(v, none());
            }
            assertEquals(List.of("b", "c"), drain(s.subscriber(none())));
        }
    }

    @Test
    void seekDropsRecordsBeforeThePlace() throws Exception {
        try (IoSession s = session()) {
            for (String v : List.of("a", "b", "c", "d")) s.publisher(none()).send(v, none());
            IoMessageSubscriber sub = s.subscriber(none());
            // Four records sit at offsets 0 to 3, so endOffset is 3. Seeking to 2 returns 2 and
            // drops a and b.
            assertEquals(3L, sub.endOffset(topic, 0));
            assertEquals(2L, sub.seek(topic, 0, 2));
            assertEquals(List.of("c", "d"), drain(sub));
        }
    }

    @Test
    void abortMakesPollingFail() throws Exception {
        try (IoSession s = session()) {
            IoMessageSubscriber sub = s.subscriber(none());
            // After abort, polling fails. The IllegalStateException may arrive wrapped, so the
            // loop walks the cause chain to find it.
            s.abort();
            Iterator<IoMessageSubscriber.RecordBatch> it = sub.receiveBatch().iterator();
            RuntimeException e = assertThrows(RuntimeException.class, it::hasNext);
            Throwable t = e;
            while (!(t instanceof IllegalStateException) && t.getCause() != null) t = t.getCause();
            assertTrue(t instanceof IllegalStateException, e.toString());
        }
    }

    @Test
    void rollbackRedeliversAndCommitForgets() throws Exception {
        try (IoSession s = session()) {
            s.publisher(none()).send("a", none());
            IoMessageSubscriber sub = s.subscriber(none());
            Iterator<IoMessageSubscriber.RecordBatch> it = sub.receiveBatch().iterator();

            assertEquals("a", it.next().iterator().next().value());
            // Rollback before any commit makes the same iterator hand back a again. The
            // redelivered copy carries offset 1, where the first record in a topic has 0.
            s.rollback();
            IoMessageSubscriber.Record again = it.next().iterator().next();
            assertEquals("a", again.value());
            assertEquals(1L, again.get(IoMessageSubscriber.Record.OFFSET));

            // Commit after the redelivery forgets the record, so the later rollback has nothing to
            // restore and the iterator reports no more batches.
            s.commit();
            s.rollback();
            assertFalse(it.hasNext());
        }
    }
}
