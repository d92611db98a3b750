/*
 * A Runnable task that can also be closed, like a resource.
 */
package com.jaltenor.fabric.common.threadPool;

public interface AutoCloseableRunnable extends AutoCloseable, Runnable {

}
