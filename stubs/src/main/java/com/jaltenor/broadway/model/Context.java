// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.model;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.fabric.common.io.IoProvider;

import java.util.Map;

/**
 * What an actor sees of the flow run it belongs to.
 */
public interface Context {

    /**
     * The provider that resolves interface names to IO sessions.
     */
    IoProvider ioProvider();

    boolean isAborted();

    /**
     * The flow-level arguments of the run, shared by all its actors.
     */
    Map<String, Object> externals();

    String flowName();

    Broadway broadway();
}
