/*
 * Holds the sync options and two callbacks from its owner: one giving the table map execution now
 * running, one recording whether the instance was found.
 */
package com.jaltenor.cdbms.execution;

import com.jaltenor.cdbms.sync.TableMapExecution;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The service through which a population's map objects reach the map execution in progress.
 */
public class MapExecutionService implements ExecutionService {

    private final SyncExecutionOptions options;
    private final Supplier<TableMapExecution> currentMapExecution;
    private final Consumer<Boolean> setInstanceFound;

    public MapExecutionService(SyncExecutionOptions options, Supplier<TableMapExecution> currentMapExecution, Consumer<Boolean> setInstanceFound) {
        this.options = options;
        this.currentMapExecution = currentMapExecution;
        this.setInstanceFound = setInstanceFound;
    }

    /**
     * Owns no resources, so closing it with the execution does nothing.
     */
    @Override
    public void close() {
    }
}
