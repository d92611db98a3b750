package com.jaltenor.fabric.task.thread;

import com.jaltenor.fabric.task.execution.FabricTaskExecution;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Stream;

/**
 * The tasks stack of one thread: the task executions started on it, the first (root) at the
 * bottom and the running one on top. A thread is active while its stack is not empty.
 */
public class FabricThread {
    private static final Map<Thread, FabricThread> ACTIVE = new ConcurrentHashMap<>();
    private static final ThreadLocal<FabricThread> CURRENT = ThreadLocal.withInitial(() -> new FabricThread(Thread.currentThread()));

    private final Thread thread;
    private final Deque<FabricTaskExecution> stack = new ConcurrentLinkedDeque<>();

    private FabricThread(Thread thread) {
        this.thread = thread;
    }

    /**
     * The calling thread's stack.
     */
    public static FabricThread current() {
        return CURRENT.get();
    }

    /**
     * The threads that run at least one task.
     */
    public static Stream<FabricThread> active() {
        return ACTIVE.values().stream();
    }

    public long getId() {
        return thread.threadId();
    }

    /**
     * The running (innermost) execution, or null.
     */
    public FabricTaskExecution peek() {
        return stack.peekLast();
    }

    /**
     * The outermost execution, or null.
     */
    public FabricTaskExecution first() {
        return stack.peekFirst();
    }

    /**
     * The executions from the outermost to the innermost.
     */
    public Stream<FabricTaskExecution> stack() {
        return stack.stream();
    }

    public StackTraceElement[] stackTrace() {
        return thread.getStackTrace();
    }

    /**
     * Puts a new execution on top; called when a task is built on this thread.
     */
    public synchronized void push(FabricTaskExecution execution) {
        stack.addLast(execution);
        ACTIVE.put(thread, this);
    }

    /**
     * Removes a closed execution, which may be closed from another thread.
     */
    public synchronized void remove(FabricTaskExecution execution) {
        stack.remove(execution);
        if (stack.isEmpty()) {
            ACTIVE.remove(thread, this);
        }
    }
}
