/*
 * Runs a piece of logic on the calling thread so another thread can cancel it by interrupting that
 * thread, with the interrupt confined to the run. The integer state is 1 while running plus 10 for
 * each cancel, so state % 10 tells whether a run is active and state >= 10 whether any cancel
 * happened. cancel interrupts only when it is the first cancel during a run, then releases a
 * permit that the run waits for before clearing the interrupt flag. Once cancelled the object
 * stays cancelled, and every later run throws Cancelled.
 */
package com.jaltenor.fabric.common;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SafeInterrupt {
    private static final int NOT_RUNNING = 0;
    private static final int RUNNING = 1;
    private static final int CANCELLED = 10;
    private static final int CANCELLED_WHILE_RUNNING = RUNNING + CANCELLED;

    private final AtomicReference<Thread> thread = new AtomicReference<>(null);
    private final AtomicInteger state = new AtomicInteger(NOT_RUNNING);
    private final Semaphore interrupted = new Semaphore(0);

    public interface Logic<T, E extends Throwable> {
        T run() throws E, InterruptedException;
    }

    public static class Cancelled extends RuntimeException {
        Cancelled(Throwable cause) {
            super(cause);
        }

        Cancelled() {
            super();
        }
    }

    public<T, E extends Throwable> T run(Logic<T, E> runnable) throws E {
        try {
            thread.set(Thread.currentThread());
            // Fails if a run is already active or a cancel came first, e.g. state 10 after an
            // early cancel.
            if (!state.compareAndSet(NOT_RUNNING, RUNNING)) {
                throw new Cancelled();
            }
            return execute(runnable);
        }
        finally {
            thread.set(null);
        }
    }

    private<T, E extends Throwable> T execute(Logic<T, E> runnable) throws E {
        try {
            return runnable.run();
        } catch (InterruptedException e) {
            throw new Cancelled(e);
        } catch (Throwable e) {
            InterruptedException ee = Util.unwrapCause(e, InterruptedException.class);
            if (ee != null)
                throw new Cancelled(ee);
            throw (E)e;
        }
        finally {
            if (!state.compareAndSet(RUNNING, NOT_RUNNING)) {
                if (state.get() % CANCELLED == RUNNING) {
                    // Waits until cancel has issued its interrupt, so the flag cleared next cannot
                    // be set again by a late interrupt.
                    interrupted.acquireUninterruptibly();
                    Thread.interrupted();
                }
            }
        }
    }

    public void cancel() {
        if (state.addAndGet(CANCELLED) == CANCELLED_WHILE_RUNNING) {
            thread.get().interrupt();
            interrupted.release();
        }
    }

    public boolean isCancelled() {
        return state.get() >= CANCELLED;
    }
}
