/*
 * Wraps an IoProvider so that each session it creates, and each statement, stream, publisher and
 * subscriber such a session hands out, moves a live counter in Stats up by one when the wrapper is
 * built and down by one when it is closed. Sessions count into ioSessionCount and the objects they
 * create count into ioSessionAccessCount, both keyed by the simple class name of the wrapped
 * object. Every wrapper forwards its calls to the delegate unchanged, so the counters only return
 * to their earlier values if callers close what they open. Statements, publishers and subscribers
 * share the counting in Monitor, while the stream wrappers repeat it because they must extend
 * InputStream and OutputStream.
 */
package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.io.IoCommand;
import com.jaltenor.fabric.common.io.IoMessagePublisher;
import com.jaltenor.fabric.common.io.IoMessageSubscriber;
import com.jaltenor.fabric.common.io.IoProvider;
import com.jaltenor.fabric.common.io.IoProviderDelegate;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.IoSessionDelegate;
import com.jaltenor.fabric.common.stats.Stats;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class MonitorIoProvider extends IoProviderDelegate {

    /**
     * Returns an already monitoring provider as it is, so wrapping twice does not count each
     * session twice.
     */
    public static IoProvider wrap(IoProvider provider) {
        return provider instanceof MonitorIoProvider ? provider : new MonitorIoProvider(provider);
    }

    /**
     * Private so that instances come only through wrap and its double-wrap check.
     */
    private MonitorIoProvider(IoProvider provider) {
        super(provider);
    }

    @Override
    public IoSession createSession(String identifier, Map<String, Object> params) throws Exception {
        return new MonitorIoSession(super.createSession(identifier, params));
    }

    /**
     * Counting base for wrapped objects: for a delegate of class FooStatement the key is
     * "FooStatement", incremented here and decremented in close, so the pair cancels out once the
     * object is closed.
     */
    private static class Monitor<T extends AutoCloseable> implements AutoCloseable {
        protected final T delegate;

        private Monitor(T delegate) {
            this.delegate = delegate;
            Stats.ioSessionAccessCount.hit(delegate.getClass().getSimpleName(), 1);
        }

        @Override
        public void close() throws Exception {
            // The counter is decremented before the delegate is closed, so it still drops when the
            // delegate's close throws.
            Stats.ioSessionAccessCount.hit(delegate.getClass().getSimpleName(), -1);
            delegate.close();
        }
    }

    /**
     * Session wrapper whose factory methods wrap each created object in its matching monitor
     * before returning it.
     */
    private static class MonitorIoSession extends IoSessionDelegate {
        private final String key;

        public MonitorIoSession(IoSession session) {
            super(session);
            // The key is taken once from the wrapped session so the decrement in close uses the
            // same key as the increment.
            key = session.getClass().getSimpleName();
            Stats.ioSessionCount.hit(key, 1);
        }

        @Override
        public IoCommand.Statement statement() throws Exception {
            return new MonitorStatement(super.statement());
        }

        @Override
        public IoCommand.Statement prepareStatement(String command) throws Exception {
            return new MonitorStatement(super.prepareStatement(command));
        }

        @Override
        public InputStream read(Map<String, Object> params) throws Exception {
            return new MonitorInputStream(super.read(params));
        }

        @Override
        public OutputStream write(Map<String, Object> params) throws Exception {
            return new MonitorOutputStream(super.write(params));
        }

        @Override
        public IoMessagePublisher publisher(Map<String, Object> args) throws Exception {
            return new MonitorPublisher<>(super.publisher(args));
        }

        @Override
        public IoMessageSubscriber subscriber(Map<String, Object> args) throws Exception {
            return new MonitorSubscriber<>(super.subscriber(args));
        }

        /**
         * Returns this wrapper itself rather than the wrapped session, with the target type chosen
         * by the caller's cast.
         */
        @Override
        public <T extends IoSession> T unwrap() {
            return (T) this;
        }

        @Override
        public void close() throws Exception {
            // Decremented before the wrapped session is closed, so a close that throws still
            // lowers the count.
            Stats.ioSessionCount.hit(key, -1);
            super.close();
        }
    }

    /**
     * Only the statement is counted; the Result returned by execute is passed back unwrapped.
     */
    private static class MonitorStatement extends Monitor<IoCommand.Statement> implements IoCommand.Statement {
        public MonitorStatement(IoCommand.Statement statement) {
            super(statement);
        }

        @Override
        public IoCommand.Result execute(Object... params) throws Exception {
            return delegate.execute(params);
        }
    }

    /**
     * Every read, skip and mark call goes straight to the wrapped stream; only construction and
     * close touch the counter.
     */
    private static class MonitorInputStream extends InputStream {
        private final InputStream input;

        public MonitorInputStream(InputStream input) {
            this.input = input;
            Stats.ioSessionAccessCount.hit(input.getClass().getSimpleName(), 1);
        }

        @Override
        public int read() throws IOException {
            return input.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return input.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return input.read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            return input.skip(n);
        }

        @Override
        public int available() throws IOException {
            return input.available();
        }

        @Override
        public void close() throws IOException {
            // Decremented before closing so the count drops even if the underlying close fails.
            Stats.ioSessionAccessCount.hit(input.getClass().getSimpleName(), -1);
            input.close();
        }

        @Override
        public synchronized void mark(int readlimit) {
            input.mark(readlimit);
        }

        @Override
        public synchronized void reset() throws IOException {
            input.reset();
        }

        @Override
        public boolean markSupported() {
            return input.markSupported();
        }
    }

    /**
     * Write and flush are forwarded unchanged; the counter moves only in the constructor and
     * close.
     */
    private static class MonitorOutputStream extends OutputStream {
        private final OutputStream output;

        public MonitorOutputStream(OutputStream output) {
            this.output = output;
            Stats.ioSessionAccessCount.hit(output.getClass().getSimpleName(), 1);
        }

        @Override
        public void write(int b) throws IOException {
            output.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            output.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            output.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            output.flush();
        }

        @Override
        public void close() throws IOException {
            Stats.ioSessionAccessCount.hit(output.getClass().getSimpleName(), -1);
            output.close();
        }
    }

    /**
     * Forwards send and sendSync to the wrapped publisher; the counting comes from Monitor.
     */
    private static class MonitorPublisher<T> extends Monitor<IoMessagePublisher> implements IoMessagePublisher {
        public MonitorPublisher(IoMessagePublisher publisher) {
            super(publisher);
        }

        @Override
        public void send(Object message, Map<String, Object> params) throws Exception {
            delegate.send(message, params);
        }

        @Override
        public IoMessageSubscriber.Record sendSync(Object message, Map<String, Object> params) throws Exception {
            return delegate.sendSync(message, params);
        }
    }

    /**
     * Forwards receiving and offset queries to the wrapped subscriber; the counting comes from
     * Monitor.
     */
    private static class MonitorSubscriber<T> extends Monitor<IoMessageSubscriber> implements IoMessageSubscriber {
        public MonitorSubscriber(IoMessageSubscriber subscriber) {
            super(subscriber);
        }

        @Override
        public Iterable<RecordBatch> receiveBatch() throws Exception {
            return delegate.receiveBatch();
        }

        @Override
        public long seek(String topic, int partition, long place) {
            return delegate.seek(topic, partition, place);
        }

        @Override
        public long endOffset(String topic, int partition) {
            return delegate.endOffset(topic, partition);
        }

        @Override
        public long position(String topic, int partition) {
            return delegate.position(topic, partition);
        }
    }
}
