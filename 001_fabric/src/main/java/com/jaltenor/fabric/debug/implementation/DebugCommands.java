package com.jaltenor.fabric.debug.implementation;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.debug.ProbeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The node's debug sessions: their probes, the messages the probes produce and the paused
 * breakpoints that can be resumed or stepped. Running code reports each probe point it passes
 * with {@link #reached}; a DATA probe there queues the data as a message, a BREAKPOINT probe also
 * pauses the running thread until the debugger resumes or steps it, or closes the session.
 */
public class DebugCommands {
    private static final Log log = Log.a(DebugCommands.class);
    private static final DebugCommands INSTANCE = new DebugCommands();
    /** Queued when a session closes, to wake a reader waiting for messages. */
    private static final Object[] CLOSED = new Object[0];

    private final Map<String, DebugSession> sessions = new ConcurrentHashMap<>();
    private final AtomicLong pauseIds = new AtomicLong();

    /**
     * The subcommands of the DEBUG command.
     */
    public enum SupportedTypes {
        START(false), LIST(false), BREAK(true), DATA(true), PROBES(true), MSG(true), MSGS(true), REMOVE(true),
        BREAKPOINT(true), RESUME(true), STEPINTO(true), STEPOVER(true), CLOSE(false), CLOSE_ALL(false);

        /**
         * Whether the subcommand acts on the debug session held in the session scope.
         */
        public final boolean needTobeOnSession;

        SupportedTypes(boolean needTobeOnSession) {
            this.needTobeOnSession = needTobeOnSession;
        }
    }

    private enum Step {
        RESUME, INTO, OVER
    }

    private record ProbeKey(String id, String subId) {
    }

    /**
     * A thread paused at a breakpoint, waiting for the debugger.
     */
    private static final class Pause {
        final long pauseId;
        final String id;
        final String subId;
        final Object data;
        final Thread thread = Thread.currentThread();
        final CountDownLatch released = new CountDownLatch(1);
        volatile Step step = Step.RESUME;

        Pause(long pauseId, String id, String subId, Object data) {
            this.pauseId = pauseId;
            this.id = id;
            this.subId = subId;
            this.data = data;
        }
    }

    private static final class DebugSession {
        final String guid;
        final Map<ProbeKey, ProbeType> probes = new ConcurrentHashMap<>();
        final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();
        final Map<Long, Pause> pauses = new ConcurrentHashMap<>();
        /** Threads resumed by a step, with the probe id a step over waits for. */
        final Map<Thread, Pause> stepping = new ConcurrentHashMap<>();
        volatile boolean closed;

        DebugSession(String guid) {
            this.guid = guid;
        }
    }

    private DebugCommands() {
        // the flow engine reports each stage and actor of a flow run: id the flow, sub id the
        // stage or "stage.actor"
        Broadway.debugger((flow, point, data) -> {
            if (!sessions.isEmpty()) {
                reached(flow, point, data.get());
            }
        });
    }

    public static DebugCommands getInstance() {
        return INSTANCE;
    }

    public void getNewDebugSession(String guid) {
        if (sessions.putIfAbsent(guid, new DebugSession(guid)) != null) {
            throw new IllegalStateException("Debug session " + guid + " exists already");
        }
    }

    public Collection<String> getActiveSessions() {
        return new ArrayList<>(sessions.keySet());
    }

    public boolean isSessionOpen(String guid) {
        return guid != null && sessions.containsKey(guid);
    }

    /**
     * Ends the session: its paused threads resume and a reader waiting for messages wakes.
     */
    public boolean close(String guid) {
        DebugSession s = guid == null ? null : sessions.remove(guid);
        if (s == null) {
            return false;
        }
        s.closed = true;
        s.probes.clear();
        s.stepping.clear();
        s.pauses.values().forEach(p -> p.released.countDown());
        s.pauses.clear();
        s.messages.add(CLOSED);
        return true;
    }

    public boolean closeAll() {
        boolean any = false;
        for (String guid : getActiveSessions()) {
            any |= close(guid);
        }
        return any;
    }

    public boolean addProbe(String guid, String id, String subId, ProbeType type) {
        return session(guid).probes.put(new ProbeKey(id, subId == null ? "" : subId), type) != type;
    }

    /**
     * Rows of (Id, SubID, Type, session).
     */
    public Iterator<Object[]> listProbes(String guid) {
        DebugSession s = session(guid);
        return s.probes.entrySet().stream()
                .map(e -> new Object[]{e.getKey().id(), e.getKey().subId(), e.getValue().name(), s.guid})
                .sorted((a, b) -> (a[0] + "." + a[1]).compareTo(b[0] + "." + b[1]))
                .iterator();
    }

    public boolean releaseProbe(String guid, String id, String subId) {
        return session(guid).probes.remove(new ProbeKey(id, subId == null ? "" : subId)) != null;
    }

    /**
     * The next message, waiting up to the timeout; rows of (Data, Id, SubId, Type, PauseID).
     */
    public Iterator<Object[]> nextMessage(String guid, long timeoutMs) {
        DebugSession s = session(guid);
        Object[] m = take(s, timeoutMs);
        return (m == null ? Collections.<Object[]>emptyList() : Collections.singletonList(m)).iterator();
    }

    /**
     * The pending messages, waiting up to the timeout; rows of (Data, Id, SubId, Type, PauseID).
     */
    public Iterator<Object[]> nextMessages(String guid, long timeoutMs) {
        DebugSession s = session(guid);
        List<Object[]> rows = new ArrayList<>();
        Object[] m = take(s, timeoutMs);
        if (m != null) {
            rows.add(m);
            List<Object[]> rest = new ArrayList<>();
            s.messages.drainTo(rest);
            rest.stream().filter(r -> r != CLOSED).forEach(rows::add);
        }
        return rows.iterator();
    }

    /**
     * The paused breakpoints; rows of (PauseID, Id, SubId).
     */
    public Iterator<Object[]> listBreakPoint(String guid) {
        return session(guid).pauses.values().stream()
                .sorted((a, b) -> Long.compare(a.pauseId, b.pauseId))
                .map(p -> new Object[]{p.pauseId, p.id, p.subId})
                .iterator();
    }

    public long breakIdToLong(String pauseId, String guid) {
        long key;
        try {
            key = Long.parseLong(Objects.requireNonNull(pauseId, "A pause id must be provided").trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a pause id: " + pauseId);
        }
        if (!session(guid).pauses.containsKey(key)) {
            throw new IllegalArgumentException("No paused breakpoint " + pauseId + " in debug session " + guid);
        }
        return key;
    }

    public Iterator<Object[]> getAndResume(long breakKey, String guid) throws Exception {
        return release(breakKey, guid, Step.RESUME);
    }

    public Iterator<Object[]> getAndStepInto(long breakKey, String guid) throws Exception {
        return release(breakKey, guid, Step.INTO);
    }

    public Iterator<Object[]> getAndStepOver(long breakKey, String guid) throws Exception {
        return release(breakKey, guid, Step.OVER);
    }

    /**
     * Reports that the running code passed the probe point id/subId with the data. Sessions with
     * a DATA probe there get a message; with a BREAKPOINT probe, or while the thread steps from a
     * breakpoint, they get a message and the thread pauses until released.
     */
    public void reached(String id, String subId, Object data) {
        if (sessions.isEmpty()) {
            return;
        }
        String sub = subId == null ? "" : subId;
        for (DebugSession s : sessions.values()) {
            Pause step = s.stepping.get(Thread.currentThread());
            boolean stepHere = step != null && (step.step == Step.INTO || Objects.equals(step.id, id));
            ProbeType type = s.probes.getOrDefault(new ProbeKey(id, sub), s.probes.get(new ProbeKey(id, "")));
            if (stepHere || type == ProbeType.BREAKPOINT) {
                s.stepping.remove(Thread.currentThread());
                pause(s, id, sub, data);
            } else if (type == ProbeType.DATA) {
                s.messages.add(new Object[]{data, id, sub, ProbeType.DATA.name(), null});
            }
        }
    }

    private void pause(DebugSession s, String id, String subId, Object data) {
        Pause p = new Pause(pauseIds.incrementAndGet(), id, subId, data);
        s.pauses.put(p.pauseId, p);
        s.messages.add(new Object[]{data, id, subId, ProbeType.BREAKPOINT.name(), p.pauseId});
        try {
            p.released.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            s.pauses.remove(p.pauseId);
            return;
        }
        if (!s.closed && p.step != Step.RESUME) {
            s.stepping.put(p.thread, p);
        }
    }

    private Iterator<Object[]> release(long breakKey, String guid, Step step) {
        Pause p = session(guid).pauses.remove(breakKey);
        if (p == null) {
            throw new IllegalArgumentException("No paused breakpoint " + breakKey + " in debug session " + guid);
        }
        p.step = step;
        p.released.countDown();
        log.debug("Debug session {} released pause {} ({})", guid, breakKey, step);
        return Collections.singletonList(new Object[]{p.data, p.id, p.subId, p.pauseId}).iterator();
    }

    /**
     * Waits for the next message; null when none came in time. Fails when the session closes
     * while waiting.
     */
    private Object[] take(DebugSession s, long timeoutMs) {
        Object[] m;
        try {
            m = s.messages.poll(Math.max(0, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for debug messages", e);
        }
        if (m == CLOSED || s.closed) {
            throw new IllegalStateException("Debug session " + s.guid + " was closed");
        }
        return m;
    }

    private DebugSession session(String guid) {
        DebugSession s = guid == null ? null : sessions.get(guid);
        if (s == null) {
            throw new IllegalStateException("No open debug session " + guid);
        }
        return s;
    }
}
