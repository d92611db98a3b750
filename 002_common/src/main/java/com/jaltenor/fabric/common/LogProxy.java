/*
 * Wraps a logger so that it can be created before a log provider is installed. Each proxy starts
 * by writing through its own StdLog at INFO level. Once Log.Provider.provider has been replaced,
 * the next call fetches the real logger from the new provider and keeps using it. Every Log method
 * simply forwards to whatever logger() returns at the time of the call.
 */
package com.jaltenor.fabric.common;

import java.util.function.Function;
import java.util.function.Supplier;

public class LogProxy implements Log {
    /**
     * The default value of Log.Provider.provider, so Log.of returns a LogProxy until some other
     * provider function is assigned.
     */
    static final Function<Class, Log> PROVIDER = LogProxy::new;
    /**
     * Starts as a supplier that checks the provider on every call. After the switch it is replaced
     * by a supplier that returns the fetched logger.
     */
    private Supplier<Log> log;

    LogProxy(Class clazz) {
        Log.StdLog stdLog = new Log.StdLog(clazz, false);
        log = () -> {
            // Comparing against PROVIDER by identity shows that another provider has been
            // installed. The logger it gives is cached, so later changes to the provider are not
            // seen by this proxy.
            if (PROVIDER != Provider.provider) {
                Log l = Log.of(clazz);
                log = () -> l;
                return l;
            }
            return stdLog;
        };
    }

    /**
     * Every delegating method resolves its target here, so the provider check happens lazily on
     * each log call until the switch.
     */
    Log logger() {
        return log.get();
    }

    @Override
    public void error(String message) {
        logger().error(message);
    }

    @Override
    public void error(String message, Object arg) {
        logger().error(message, arg);
    }

    @Override
    public void error(String message, Object arg1, Object arg2) {
        logger().error(message, arg1, arg2);
    }

    @Override
    public void error(String message, Object... args) {
        logger().error(message, args);
    }

    @Override
    public void error(Throwable e) {
        logger().error(e);
    }

    @Override
    public void error(String message, Throwable e) {
        logger().error(message, e);
    }

    @Override
    public void warn(String message) {
        logger().warn(message);
    }

    @Override
    public void warn(String message, Object arg) {
        logger().warn(message, arg);
    }

    @Override
    public void warn(String message, Object arg1, Object arg2) {
        logger().warn(message, arg1, arg2);
    }

    @Override
    public void warn(String message, Object... args) {
        logger().warn(message, args);
    }

    @Override
    public void warn(Throwable e) {
        logger().warn(e);
    }

    @Override
    public void warn(String message, Throwable e) {
        logger().warn(message, e);
    }

    @Override
    public void info(String message) {
        logger().info(message);
    }

    @Override
    public void info(String message, Object arg) {
        logger().info(message, arg);
    }

    @Override
    public void info(String message, Object arg1, Object arg2) {
        logger().info(message, arg1, arg2);
    }

    @Override
    public void info(String message, Object... args) {
        logger().info(message, args);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger().isDebugEnabled();
    }

    @Override
    public void debug(String message) {
        logger().debug(message);
    }

    @Override
    public void debug(String message, Object arg) {
        logger().debug(message, arg);
    }

    @Override
    public void debug(String message, Object arg1, Object arg2) {
        logger().debug(message, arg1, arg2);
    }

    @Override
    public void debug(String message, Object... args) {
        logger().debug(message, args);
    }
}
