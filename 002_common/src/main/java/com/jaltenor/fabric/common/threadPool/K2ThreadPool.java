/*
 * Wraps a ThreadPoolExecutor whose core and maximum sizes are kept equal and follow an IntSupplier
 * that is rechecked on every submission. Every task passed to execute, submit, invokeAll or
 * invokeAny is first wrapped to time its queue wait and run in Stats and to log anything it
 * throws. Wrappers of closeable tasks also register in activeCloseable while running. shutdownNow
 * closes those running closeables, then digs into the drained queued tasks to close closeable ones
 * that never started. A Builder chooses the queue kind, wait timeout, shrinking and reject handler
 * before build creates the pool.
 */
package com.jaltenor.fabric.common.threadPool;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.stats.Stats;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

public class K2ThreadPool implements ExecutorService {
    /**
     * Shared by every pool; each duration is told the pool's name through Stats.start instead.
     */
    private static final Stats statWaiting = Stats.threadPoolWaiting;
    private static final Stats statExecution = Stats.threadPoolExecution;
    private static final Log log = Log.a(K2ThreadPool.class);

    /**
     * Makes daemon threads, so pool threads never keep the JVM alive, named from a counter
     * starting at 0: a pool named io gets io-0, io-1 and so on.
     */
    private static class K2ThreadFactory implements ThreadFactory {
        private final String name;
        private final AtomicLong next = new AtomicLong();

        public K2ThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.setName(name + "-" + next.getAndIncrement());
            return t;
        }
    }

    /**
     * Running wrappers of closeable tasks; a concurrent set because workers add and remove entries
     * while shutdownNow iterates it.
     */
    private final Set<AutoCloseable> activeCloseable = ConcurrentHashMap.newKeySet();
    private final ThreadPoolExecutor internal;
    private final Builder builder;
    /**
     * Sizes last applied to internal; checkSize compares the supplier against coreSize to decide
     * whether to resize.
     */
    private int coreSize;
    private int maxSize;

    private K2ThreadPool(Builder builder) {
        this.builder = builder;
        // Core and maximum start equal, so the executor never adds threads beyond core; surplus
        // work waits in the queue or is rejected.
        coreSize = maxSize =builder.corePoolSize.getAsInt();
        BlockingQueue<Runnable> q = QueueFactory.get(builder.queueSize, builder.waitForThreadTimeout, TimeUnit.MILLISECONDS);
        internal = new ThreadPoolExecutor(coreSize,
                maxSize,
                builder.keepAliveTime,
                builder.keepAliveTimeUnit,
                q,
                new K2ThreadFactory(builder.name), builder.rejectHandler);

        // With the default allowShrink of true, even core threads end after 30 idle seconds, so an
        // idle pool can drop to zero threads.
        internal.allowCoreThreadTimeOut(builder.allowShrink);
    }

    static private class QueueFactory {
        // Bounded queue whose offer blocks until space is available instead of rejecting
        static private class BQueue<E> extends LinkedBlockingQueue<E>{
            public BQueue(int maxSize) {
                super(maxSize);
            }

            /**
             * ThreadPoolExecutor calls offer once all core threads are busy; blocking in put makes
             * the submitting thread wait for space instead of being rejected. On interrupt the
             * flag is restored and false makes the executor try to add a thread, which fails at
             * the maximum and goes to the reject handler.
             */
            @Override
            public boolean offer(E e) {
                try {
                    put(e);
                    return true;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }

        /**
         * Size 0 gives a direct hand-off queue, wrapped only when timeout is positive; a bounded
         * size with a negative timeout gives BQueue; any other timeout, zero included, wraps a
         * plain bounded queue. Builder defaults (size equal to the pool size, timeout -1) yield
         * BQueue.
         */
        static <T> BlockingQueue<T> get(int size, int timeout, TimeUnit unit) {
            if (size == 0) {
                BlockingQueue<T> q = new SynchronousQueue<>();
                return timeout <= 0 ? q : new TimeoutBlockingQueue<>(q, timeout, unit);
            }
            if (timeout < 0) {
                return new BQueue<>(size);
            }
            return new TimeoutBlockingQueue<>(new LinkedBlockingQueue<>(size), timeout, unit);
        }
    }
    /**
     * Returns the size last applied by checkSize, which can lag the supplier until the next
     * submission.
     */
    public int getCorePoolSize() {
        return coreSize;
    }
    public int getPoolSize() {
        return internal.getPoolSize();
    }
    public int getActiveCount() {
        return internal.getActiveCount();
    }
    public BlockingQueue<Runnable> getQueue() {
        return internal.getQueue();
    }
    @Override
    public void shutdown() {
        internal.shutdown();
    }
    @Override
    public List<Runnable> shutdownNow() {
        // The drained list holds only tasks that never started, so tasks running at this moment
        // are closed through activeCloseable instead.
        List<Runnable> queuedTasks = internal.shutdownNow();
        activeCloseable.forEach(Util::safeClose);
        activeCloseable.clear();
        // Queued items take three forms: execute queues the wrapper itself, submit of a Callable
        // queues a FutureTask whose callable field holds the wrapper, and submit of a Runnable
        // puts the wrapper inside an Executors RunnableAdapter in that field.
        for (Runnable r : queuedTasks) {
            if (r instanceof AutoCloseableRunnable) {
                Util.safeClose((AutoCloseableRunnable) r);
            } else if (r instanceof FutureTask) {
                try {
                    // Reach the wrapped callable of a queued FutureTask so it can be closed
                    Field f = r.getClass().getDeclaredField("callable");
                    f.setAccessible(true);
                    Callable c = (Callable) f.get(r);
                    if (c instanceof AutoCloseableCallable) {
                        Util.safeClose((AutoCloseableCallable) c);
                    } else if (c != null && "java.util.concurrent.Executors$RunnableAdapter".equals(c.getClass().getName())) {
                        // A submitted Runnable is held inside an adapter; reach the wrapped task
                        Field t = c.getClass().getDeclaredField("task");
                        t.setAccessible(true);
                        Object task = t.get(c);
                        if (task instanceof AutoCloseableRunnable) {
                            Util.safeClose((AutoCloseableRunnable) task);
                        }
                    }
                } catch (Exception ex) {
                    // A reflection or close failure is logged and the loop moves on to the next
                    // queued task.
                    Log.a(K2ThreadPool.class).warn("Failed to close an AutoCloseableRunnable object", ex);
                }
            }
        }
        return queuedTasks;
    }

    /**
     * Waits up to the timeout for workers to finish, but does not report whether they did; an
     * interrupt only re-sets the thread's flag before the drained list is returned.
     */
    public List<Runnable> shutdownNow(int timeout, TimeUnit unit) {
        List<Runnable> l = shutdownNow();
        try {
            awaitTermination(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return l;
    }

    @Override
    public boolean isShutdown() {
        return internal.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return internal.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return internal.awaitTermination(timeout, unit);
    }
    /**
     * Every submission path wraps first, so each task triggers checkSize and starts its wait timer
     * at submission time.
     */
    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return internal.submit(wrap(task));
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return internal.submit(wrap(task), result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return internal.submit(wrap(task));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return internal.invokeAll(wrap(tasks));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        return internal.invokeAll(wrap(tasks),timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return internal.invokeAny(wrap(tasks));
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return internal.invokeAny(wrap(tasks),timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        internal.execute(wrap(command));
    }

    /**
     * Returns false only when the reject handler throws RejectedExecutionException, as the default
     * AbortPolicy does; a handler that drops tasks silently still yields true. With a BQueue the
     * call can block for queue space.
     */
    public boolean tryExecute(Runnable command) {
        try {
            internal.execute(wrap(command));
            return true;
        } catch (RejectedExecutionException rejectEx) {
            return false;
        }
    }

    /**
     * Wraps tasks in order, so checkSize runs once per task and every wait timer starts before the
     * executor receives the batch.
     */
    private <T> Collection<? extends Callable<T>> wrap(Collection<? extends Callable<T>> tasks) {
        return tasks.stream().map(this::wrap).collect(Collectors.toList());
    }

    /**
     * The wait timer starts at submission and stops when a worker begins the call, so statWaiting
     * measures queue time; a second timer covers the call itself.
     */
    private <T> Callable<T> wrap(Callable<T> c) {
        checkSize();
        Stats.Duration waitingDuration = Stats.start(builder.name);
        // The wrapper stays closeable so shutdownNow can still close the task whether it is queued
        // or running.
        if (c instanceof AutoCloseableCallable) {
            return new AutoCloseableCallable<T>() {
                @Override
                public void close() throws Exception {
                    ((AutoCloseableCallable<T>) c).close();
                }

                @Override
                public T call() throws Exception {
                    // Registered before the work starts so shutdownNow can close it mid-run; once
                    // the pool is shut down the entry is left, and shutdownNow clears the whole
                    // set.
                    activeCloseable.add(this);
                    waitingDuration.done(statWaiting);
                    Stats.Duration executionDuration = Stats.start(builder.name);
                    try {
                        return ((AutoCloseableCallable<T>) c).call();
                    } catch (Throwable e) {
                        // Logged under the pool name and rethrown, so the Future still completes
                        // exceptionally.
                        Log.a(K2ThreadPool.class).error("Execution exception in " + K2ThreadPool.this.builder.name, e);
                        throw e;
                    } finally {
                        if (!isShutdown()) {
                            activeCloseable.remove(this);
                        }
                        executionDuration.done(statExecution);
                    }
                }
            };
        } else return () -> {
            // Plain callables get the same timing and logging but are never registered, so
            // shutdownNow cannot close them.
            waitingDuration.done(statWaiting);
            Stats.Duration executionDuration = Stats.start(builder.name);
            try {
                return c.call();
            } catch (Throwable e) {
                Log.a(K2ThreadPool.class).error("Execution exception in " + builder.name, e);
                throw e;
            } finally {
                executionDuration.done(statExecution);
            }
        };
    }

    /**
     * Mirrors the Callable wrap: wait timer from submission, execution timer around run, and
     * registration only for AutoCloseableRunnable tasks.
     */
    private Runnable wrap(Runnable r) {
        checkSize();
        Stats.Duration waitingDuration = Stats.start(builder.name);
        if (r instanceof AutoCloseableRunnable) {
            return new AutoCloseableRunnable() {
                @Override
                public void close() throws Exception {
                    ((AutoCloseableRunnable) r).close();
                }

                @Override
                public void run() {
                    activeCloseable.add(this);
                    waitingDuration.done(statWaiting);
                    Stats.Duration executionDuration = Stats.start(builder.name);
                    try {
                        ((AutoCloseableRunnable) r).run();
                    } catch (Throwable e) {
                        Log.a(K2ThreadPool.class).error("Execution exception in " + K2ThreadPool.this.builder.name, e);
                        // Under execute the rethrow ends the worker thread, which
                        // ThreadPoolExecutor replaces; under submit the FutureTask stores it.
                        throw e;
                    } finally {
                        if (!isShutdown()) {
                            activeCloseable.remove(this);
                        }
                        executionDuration.done(statExecution);
                    }
                }
            };
        } else return () -> {
            waitingDuration.done(statWaiting);
            Stats.Duration executionDuration = Stats.start(builder.name);
            try {
                r.run();
            } catch (Throwable e) {
                Log.a(K2ThreadPool.class).error("Execution exception in " + builder.name, e);
                throw e;
            } finally{
                executionDuration.done(statExecution);
            }
        };
    }

    /**
     * Double-checked under the executor's lock so concurrent submitters apply a change once. Order
     * matters because ThreadPoolExecutor rejects a core above the maximum and a maximum below the
     * core: shrinking 8 to 4 lowers core then max, growing 4 to 8 raises max then core.
     */
    private void checkSize() {
        int newCoreSize = builder.corePoolSize.getAsInt();
        if (newCoreSize < coreSize) {
            synchronized (internal) {
                if (newCoreSize < coreSize) {
                    changeCoreSize(newCoreSize);
                    changeMaxSize(newCoreSize);
                }
            }
        }
        if (newCoreSize > coreSize) {
            synchronized (internal) {
                if (newCoreSize > coreSize) {
                    changeMaxSize(newCoreSize);
                    changeCoreSize(newCoreSize);
                }
            }
        }
    }

    private void changeCoreSize(int newSize) {
        internal.setCorePoolSize(newSize);
        log.info("ThreadPool '{}' size was changed from {} to {}", builder.name, coreSize, newSize);
        coreSize = newSize;
    }

    private void changeMaxSize(int newSize) {
        internal.setMaximumPoolSize(newSize);
        maxSize = newSize;
    }

    /**
     * Keep-alive is fixed at 30 seconds; queue size defaults to the initial pool size, wait
     * timeout to -1 and rejection to AbortPolicy.
     */
    public static class Builder {
        private final String name;
        private final int keepAliveTime = 30;
        private final TimeUnit keepAliveTimeUnit = TimeUnit.SECONDS;
        private final IntSupplier corePoolSize;
        private int queueSize;
        private boolean allowShrink = true;
        private int waitForThreadTimeout = -1;
        private RejectedExecutionHandler rejectHandler = new ThreadPoolExecutor.AbortPolicy();

        public Builder(String name, int coreSize) {
            this(name, () -> coreSize);
        }

        /**
         * The supplier is read once here for the default queue size; later changes resize threads
         * through checkSize but never the queue.
         */
        public Builder(String name, IntSupplier poolSize) {
            this.name = name;
            this.corePoolSize = poolSize;
            queueSize = poolSize.getAsInt();
        }

        public Builder withQueueSize(int size) {
            queueSize = size;
            return this;
        }

        /**
         * Tasks are handed straight to threads; without a positive timeout, a task arriving while
         * every thread is busy goes to the reject handler.
         */
        public Builder withNoQueue() {
            return withQueueSize(0);
        }

        /**
         * In milliseconds; negative keeps BQueue for a bounded queue, positive always wraps the
         * queue in TimeoutBlockingQueue, and zero wraps only a bounded queue.
         */
        public Builder withWaitForThreadTimeout(int timeout) {
            waitForThreadTimeout = timeout;
            return this;
        }

        public Builder withAllowShrink(boolean shrink) {
            allowShrink = shrink;
            return this;
        }

        public Builder withRejectedExecutionHandler(RejectedExecutionHandler handler) {
            rejectHandler = handler;
            return this;
        }

        public K2ThreadPool build() {
            return new K2ThreadPool(this);
        }
    }
}
