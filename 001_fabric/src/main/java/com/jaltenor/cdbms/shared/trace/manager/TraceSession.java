package com.jaltenor.cdbms.shared.trace.manager;

import com.jaltenor.cdbms.shared.trace.Operation;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A named trace session: which operations, categories and resources it listens to, up to which
 * level, whether it belongs to one client session only, and what it has written so far. Each
 * event is one line of its file: time, thread, operation, resource, event and the values, tab
 * separated.
 */
public class TraceSession {
    private static final Log log = Log.a(TraceSession.class);
    /** Writes the lines of async sessions, in order, off the traced threads. */
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "trace-writer");
        t.setDaemon(true);
        return t;
    });

    private final String uid;
    private final long start = System.currentTimeMillis();
    private final Operation[] operations;
    private final String[] resources;
    private final Operation.Category[] categories;
    private final Operation.Level level;
    private final int maxCols;
    private final int maxColLen;
    private final boolean async;
    private final String scopeId;
    private final File file;
    private Writer writer;
    private volatile boolean closed;
    private volatile long messagesWritten;
    private volatile long bytesWritten;

    public TraceSession(String uid, Operation[] operations, String[] resources, Operation.Category[] categories,
                        Operation.Level level, int maxCols, int maxColLen, boolean async, String scopeId, File file) {
        this.uid = uid;
        this.operations = operations;
        this.resources = resources;
        this.categories = categories;
        this.level = level;
        this.maxCols = maxCols;
        this.maxColLen = maxColLen;
        this.async = async;
        this.scopeId = scopeId;
        this.file = file;
        try {
            Files.createDirectories(file.getParentFile().toPath());
            this.writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the trace file " + file, e);
        }
    }

    public File getFile() {
        return file;
    }

    public String getUid() {
        return uid;
    }

    public long getStart() {
        return start;
    }

    public Operation[] getOperations() {
        return operations;
    }

    public String[] getResources() {
        return resources;
    }

    public Operation.Category[] getCategories() {
        return categories;
    }

    public Operation.Level getLevel() {
        return level;
    }

    public int getMaxCols() {
        return maxCols;
    }

    public int getMaxColLen() {
        return maxColLen;
    }

    public boolean isAsync() {
        return async;
    }

    /**
     * The id of the client session this trace belongs to, or empty for a global trace.
     */
    public String getScopeId() {
        return scopeId;
    }

    public boolean isClosed() {
        return closed;
    }

    public long getMessagesWritten() {
        return messagesWritten;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    /**
     * Stops the session; it writes nothing more.
     */
    public synchronized void close() {
        closed = true;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                log.warn("Closing trace file " + file + " failed", e);
            }
            writer = null;
        }
    }

    /**
     * Deletes the file of a stopped session.
     */
    void deleteFile() {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot delete the trace file " + file, e);
        }
    }

    /**
     * True when the session is open and listens to the operation on the resource at that level.
     */
    public boolean accepts(Operation operation, Operation.Level level, String resource) {
        if (closed || level.ordinal() > this.level.ordinal()) {
            return false;
        }
        boolean all = operations.length == 0 && categories.length == 0;
        if (!all && !Arrays.asList(operations).contains(operation) && !Arrays.asList(categories).contains(operation.category)) {
            return false;
        }
        if (resources.length > 0 && Arrays.stream(resources).noneMatch(r -> r.equalsIgnoreCase(resource))) {
            return false;
        }
        return scopeId.isEmpty() || Session.root().map(s -> scopeId.equals(s.getSessionId())).orElse(false);
    }

    /**
     * Writes one trace event, cutting values to the session's column limits.
     */
    public void write(Operation operation, String resource, String event, Object[] values) {
        StringBuilder line = new StringBuilder().append(new Timestamp(System.currentTimeMillis())).append('\t')
                .append(Thread.currentThread().getName()).append('\t').append(operation).append('\t')
                .append(resource).append('\t').append(event);
        int n = values == null ? 0 : Math.min(values.length, maxCols);
        for (int i = 0; i < n; i++) {
            String v = String.valueOf(values[i]).replace('\n', ' ').replace('\t', ' ');
            line.append('\t').append(v.length() > maxColLen ? v.substring(0, maxColLen) + "..." : v);
        }
        String text = line.append('\n').toString();
        if (async) {
            ASYNC.execute(() -> append(text));
        } else {
            append(text);
        }
    }

    private synchronized void append(String text) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(text);
            writer.flush();
            messagesWritten++;
            bytesWritten += text.getBytes(StandardCharsets.UTF_8).length;
        } catch (IOException e) {
            log.warn("Writing trace file " + file + " failed", e);
        }
    }
}
