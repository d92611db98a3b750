package com.jaltenor.mdbf.api;

import com.jaltenor.mdbf.event.DataChangeEvent;

import java.util.function.BooleanSupplier;

/**
 * The workers that apply stream-sync changes, keeping the changes of one instance in order.
 */
public interface SyncStreamWorkers {

    /**
     * Runs the task for the event on a worker, after the events dispatched before it.
     */
    void dispatch(DataChangeEvent event, Runnable task);

    /**
     * Runs the task on the worker of the key (an instance), after the tasks dispatched earlier for that key.
     */
    void dispatch(String key, Runnable task);

    /**
     * Waits until every dispatched task is done, or {@code aborted} turns true.
     */
    void dispatchJoin(BooleanSupplier aborted);
}
