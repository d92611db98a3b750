// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.model;

/**
 * A flow step. The engine creates each actor with its no-arg constructor, calls one of the action
 * forms once per execution of its stage, and closes it at the end of the flow. An actor implements
 * either action form; the three-argument form delegates to the two-argument one by default.
 */
public interface Actor extends AutoCloseable {

    default void action(Data input, Data output, Context context) throws Exception {
        action(input, output);
    }

    default void action(Data input, Data output) throws Exception {
        throw new UnsupportedOperationException("Actor " + getClass().getName() + " implements no action");
    }

    @Override
    default void close() throws Exception {
        // nothing to release by default
    }
}
