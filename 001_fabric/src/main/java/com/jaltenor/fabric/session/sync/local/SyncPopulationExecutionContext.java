package com.jaltenor.fabric.session.sync.local;

import com.jaltenor.cdbms.lut.TablePopulation;
import com.jaltenor.cdbms.sync.TableMapExecution;

/**
 * This class represents a context for executing a synchronization of a population with a mapped execution.
 * It contains references to the population and mapped execution objects, as well as an
 * optional exception that may have occurred during execution.
 */
public class SyncPopulationExecutionContext {
    /**
     * Not final, so a failure can be recorded after construction. population and mapExecution are
     * fixed.
     */
    Exception exception;
    final TablePopulation population;
    final TableMapExecution mapExecution;

    /**
     * Constructs a new instance of {@code SyncPopulationExecutionContext} with the specified
     * population, mapped execution, and optional exception.
     *
     * @param population the population object being synchronized
     * @param mapExecution  the mapped execution object associated with the synchronization
     * @param exception an optional exception that may have occurred during execution (may be null)
     */
    public SyncPopulationExecutionContext(TablePopulation population, TableMapExecution mapExecution, Exception exception) {
        this.population = population;
        this.mapExecution = mapExecution;
        this.exception = exception;
    }
}
