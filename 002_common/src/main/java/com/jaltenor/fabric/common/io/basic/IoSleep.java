/*
 * Session whose statements block the caller for the number of milliseconds given as the first
 * parameter, with abort() cutting the current sleep and every later sleep short.
 */
package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.AbstractIoSession;
import com.jaltenor.fabric.common.io.IoCommand;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class IoSleep extends AbstractIoSession {

    private AtomicReference<CountDownLatch> latch = new AtomicReference<>(new CountDownLatch(1));
    private AtomicBoolean aborted = new AtomicBoolean(false);

    @Override
    public void abort() {
        // aborted is set before the latch is released, so both a current waiter and any later
        // sleep see the abort.
        aborted.set(true);
        latch.get().countDown();
    }

    @Override
    public IoCommand.Statement statement() {
        return new SleepStatement();
    }

    @Override
    public IoCommand.Statement prepareStatement(String command) throws Exception {
        return new SleepStatement();
    }

    private IoCommand.Result sleep(long milliseconds) {
        try {
            // Example: execute(500L) waits up to 500 ms. A full timeout replaces the latch and
            // reports one row, while a release by abort(), or an earlier abort, reports zero rows.
            if (!aborted.get() && !latch.get().await(milliseconds, TimeUnit.MILLISECONDS)) {
                latch.set(new CountDownLatch(1));
                return IoSimpleResultSet.ONE_ROW_AFFECTED;
            }

            return IoSimpleResultSet.ZERO_ROWS_AFFECTED;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing unchecked.
            Thread.currentThread().interrupt();
            throw Util.wrapCause(RuntimeException::new, e);
        }
    }

    @Override
    public String productName() {
        return "sleep";
    }

    private class SleepStatement implements IoCommand.Statement {
        @Override
        public IoCommand.Result execute(Object... params) throws Exception {
            // params[0] must be a Number, and anything else fails the cast.
            return sleep(((Number) params[0]).longValue());
        }
    }
}
