/*
 * A Callable task that can also be closed, like a resource.
 */
package com.jaltenor.fabric.common.threadPool;

import java.util.concurrent.Callable;

public interface AutoCloseableCallable<V> extends AutoCloseable, Callable<V> {
}
