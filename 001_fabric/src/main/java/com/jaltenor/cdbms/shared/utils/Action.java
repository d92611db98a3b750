package com.jaltenor.cdbms.shared.utils;

/**
 * A callback with no arguments, no result and no checked exception.
 */
@FunctionalInterface
public interface Action {
    void execute();
}
