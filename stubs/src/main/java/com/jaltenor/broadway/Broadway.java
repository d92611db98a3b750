// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway;

import com.jaltenor.broadway.exception.BroadwayException;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.broadway.model.Model;
import com.jaltenor.fabric.common.io.IoProvider;

/**
 * The flow engine: creates runnable flows by name.
 */
public class Broadway {

    /**
     * Creates the flow of the given name, ready to be run with {@link Flow#act}.
     */
    public Flow createFlow(String flowName) throws BroadwayException {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * A runnable flow. Closing it releases the actors it created.
     */
    public interface Flow extends AutoCloseable {

        /**
         * Runs the flow once with the given input and returns its output fields.
         */
        Data act(Data data, ExecutionContext executionContext) throws BroadwayException;

        /**
         * Aborts a running flow; force also interrupts actors that are blocked.
         */
        void abort(boolean force) throws BroadwayException;

        String getFlowName();

        /**
         * The static model of the flow: levels, stages, actors and connections.
         */
        Model model() throws BroadwayException;

        @Override
        void close();

        /**
         * What the host gives a flow run: the IO provider its actors open sessions with.
         */
        interface ExecutionContext {
            IoProvider ioProvider();
        }
    }
}
