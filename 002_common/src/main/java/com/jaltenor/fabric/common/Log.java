package com.jaltenor.fabric.common;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Function;

/**
 * Interface used for logging.
 */
public interface Log {

    /**
     * Provider for Log implementations
     */
    class Provider {
        /**
         * Swappable at run time. Log.of reads this field on every call, and LogProxy instances
         * made earlier switch to the new provider on their next call.
         */
        public static Function<Class, Log> provider = LogProxy.PROVIDER;
    }

    /**
     * Convenience method for getting a Logger for a Class
     *
     * @param clazz
     * @return a Logger
     */
    static Log of(Class clazz) {
        // The current provider is applied on each call. Loggers obtained before a provider swap
        // keep whatever the old provider returned.
        return Provider.provider.apply(clazz);
    }

    /**
     * Same as {@link #of(Class)}: the name the callers use.
     */
    static Log a(Class clazz) {
        return of(clazz);
    }

    /**
     * Log an error
     *
     * @param message
     */
    void error(String message);

    /**
     * Log an error
     *
     * @param message
     * @param arg
     */
    void error(String message, Object arg);

    /**
     * Log an error
     *
     * @param message
     * @param arg1
     * @param arg2
     */
    void error(String message, Object arg1, Object arg2);

    /**
     * Log an error
     *
     * @param message
     * @param args
     */
    void error(String message, Object... args);

    /**
     * Log an error
     *
     * @param e
     */
    void error(Throwable e);

    /**
     * Log an error
     *
     * @param message
     * @param e
     */
    void error(String message, Throwable e);

    /**
     * Log a warning
     *
     * @param message
     */
    void warn(String message);

    /**
     * Log a warning
     *
     * @param message
     * @param arg
     */
    void warn(String message, Object arg);

    /**
     * Log a warning
     *
     * @param message
     * @param arg1
     * @param arg2
     */
    void warn(String message, Object arg1, Object arg2);

    /**
     * Log a warning
     *
     * @param message
     * @param args
     */
    void warn(String message, Object... args);

    /**
     * Log a warning
     *
     * @param e
     */
    void warn(Throwable e);

    /**
     * Log a warning
     *
     * @param message
     * @param e
     */
    void warn(String message, Throwable e);

    /**
     * Log a message
     *
     * @param message
     */
    void info(String message);

    /**
     * Log a message
     *
     * @param message
     * @param arg
     */
    void info(String message, Object arg);

    /**
     * Log a message
     *
     * @param message
     * @param arg1
     * @param arg2
     */
    void info(String message, Object arg1, Object arg2);

    /**
     * Log a message
     *
     * @param message
     * @param args
     */
    void info(String message, Object... args);

    /**
     * Return true if debug is enabled
     *
     * @return true or false
     */
    boolean isDebugEnabled();

    /**
     * Log a message
     *
     * @param message
     */
    void debug(String message);

    /**
     * Log a message
     *
     * @param message
     * @param arg
     */
    void debug(String message, Object arg);

    /**
     * Log a message
     *
     * @param message
     * @param arg1
     * @param arg2
     */
    void debug(String message, Object arg1, Object arg2);

    /**
     * Log a message
     *
     * @param message
     * @param args
     */
    void debug(String message, Object... args);

    /**
     * Stdout implementation for logging
     */
    class StdLog implements Log {

        private final PrintStream stdout;
        private final Level level;
        private final String className;
        private final boolean prefix;

        /**
         * Constant order is the filter. A message prints only when its ordinal is at most the
         * logger's level, so ERROR < WARNING < INFO < DEBUG must stay in this order.
         */
        public enum Level {ERROR, WARNING, INFO, DEBUG}

        /**
         * Log an stdout implementation for logging.
         *
         * @param clazz
         * @param debug
         * @param prefix
         */
        public StdLog(PrintStream stdout, Class clazz, boolean debug, boolean prefix) {
            this.stdout = stdout;
            // Only INFO or DEBUG can be chosen. With debug false, only debug calls are dropped.
            this.level = debug ? Level.DEBUG : Level.INFO;
            this.className = clazz.getSimpleName();
            this.prefix = prefix;
        }

        /**
         * Log an stdout implementation for logging.
         *
         * @param clazz
         * @param debug
         */
        public StdLog(Class clazz, boolean debug) {
            // Defaults to System.out, with the prefix on.
            this(System.out, clazz, debug);
        }

        /**
         * Log an stdout implementation for logging.
         *
         * @param clazz
         * @param debug
         */
        public StdLog(PrintStream stdout, Class clazz, boolean debug) {
            this(stdout, clazz, debug, true);
        }

        private void out(Level level, String format, Throwable e, Object... args) {
            // Example: the level is INFO (ordinal 2), so DEBUG (3) is skipped and ERROR (0)
            // prints.
            if (level.ordinal() <= this.level.ordinal()) {
                // One lock shared by every StdLog. It keeps the prefix, message and stack trace of
                // one call together, and the output stream is chosen inside the lock.
                synchronized (Log.class) {
                    syncOut(out(), level, format, e, args);
                }
            }
        }

        private PrintStream out() {
            // While a LogForTesting capture is open, it takes the output of every StdLog, whatever
            // stream was given to the constructor.
            return LogForTesting.out == null ? stdout : LogForTesting.out;
        }

        private void syncOut(PrintStream stdout, Level level, String format, Throwable e, Object[] args) {
            // The prefix reads "<time> <thread name> SimpleClassName LEVEL: ".
            if (prefix) {
                stdout.print(Time.SIMPLE_LOCAL_FORMAT.apply(Time.now()));
                stdout.print(" <");
                stdout.print(Thread.currentThread().getName());
                stdout.print("> ");
                stdout.print(className);
                stdout.print(" ");
                stdout.print(level);
                stdout.print(": ");
            }
            if (format != null) {
                // With no args, the format prints verbatim and "{}" is not replaced.
                if (args.length == 0) {
                    stdout.print(format);
                } else {
                    // A trailing Throwable in args becomes the exception when none was given. It
                    // still fills a "{}" if one is left for it. Example: ("failed {}", id, ex)
                    // prints "failed <id> - " and then the stack trace.
                    if (e == null && args[args.length - 1] instanceof Throwable)
                        e = (Throwable) args[args.length - 1];
                    printFormat(stdout, format, args);
                }
                if (e != null) {
                    stdout.print(" - ");
                }
            }
            if (e != null) {
                // error(Throwable) passes a null format, so only the stack trace prints.
                e.printStackTrace(stdout);
            }
            stdout.println();
            stdout.flush();
        }

        /**
         * Each "{}" takes the next arg in order. Extra args are ignored, and unfilled placeholders
         * stay literal. Example: "a {} b {}" with ["x"] gives "a x b {}". A '{' not followed by
         * '}' is printed as is.
         */
        private void printFormat(PrintStream out, String format, Object[] args) {
            boolean primed = false;
            int cursor = 0;
            for (int i = 0; i < format.length(); i++) {
                char c = format.charAt(i);
                if (primed) {
                    primed = false;
                    if (c == '}') {
                        if (cursor < args.length)
                            out.print(args[cursor++]);
                        else
                            out.print("{}");
                        continue;
                    } else
                        out.print('{');
                }
                if (c == '{')
                    primed = true;
                else
                    out.print(c);
            }
            // A '{' that ends the format is still printed.
            if (primed)
                out.print('{');
        }

        @Override
        public void error(String message) {
            out(Level.ERROR, message, null);
        }

        @Override
        public void error(String message, Object arg) {
            out(Level.ERROR, message, null, arg);
        }

        @Override
        public void error(String message, Object arg1, Object arg2) {
            out(Level.ERROR, message, null, arg1, arg2);
        }

        @Override
        public void error(String message, Object... args) {
            out(Level.ERROR, message, null, args);
        }

        @Override
        public void error(Throwable e) {
            out(Level.ERROR, null, e);
        }

        @Override
        public void error(String message, Throwable e) {
            out(Level.ERROR, message, e);
        }

        @Override
        public void warn(String message) {
            out(Level.WARNING, message, null);
        }

        @Override
        public void warn(String message, Object arg) {
            out(Level.WARNING, message, null, arg);
        }

        @Override
        public void warn(String message, Object arg1, Object arg2) {
            out(Level.WARNING, message, null, arg1, arg2);
        }

        @Override
        public void warn(String message, Object... args) {
            out(Level.WARNING, message, null, args);
        }

        @Override
        public void warn(Throwable e) {
            out(Level.WARNING, null, e);
        }

        @Override
        public void warn(String message, Throwable e) {
            out(Level.WARNING, message, e);
        }

        @Override
        public void info(String message) {
            out(Level.INFO, message, null);
        }

        @Override
        public void info(String message, Object arg) {
            out(Level.INFO, message, null, arg);
        }

        @Override
        public void info(String message, Object arg1, Object arg2) {
            out(Level.INFO, message, null, arg1, arg2);
        }

        @Override
        public void info(String message, Object... args) {
            out(Level.INFO, message, null, args);
        }

        @Override
        public boolean isDebugEnabled() {
            // True only when the logger was built with debug true.
            return level == Level.DEBUG;
        }

        @Override
        public void debug(String message) {
            out(Level.DEBUG, message, null);
        }

        @Override
        public void debug(String message, Object arg) {
            out(Level.DEBUG, message, null, arg);
        }

        @Override
        public void debug(String message, Object arg1, Object arg2) {
            out(Level.DEBUG, message, null, arg1, arg2);
        }

        @Override
        public void debug(String message, Object... args) {
            out(Level.DEBUG, message, null, args);
        }
    }

    /**
     * Create a logger for testing purposes, captures the log output.
     * For example:
     * <code>
     * Log log = Log.of(SomeClass.class);
     * try (LogForTesting lt = Log.logForTesting()) {
     * ...
     * assertEquals(someString, lt.toString());
     * }
     * </code>
     * <p>
     * Note: this method is not recommended for general use
     *
     * @return a capture context whose toString() returns the log output written while it is open.
     */
    static LogForTesting logForTesting() {
        // The capture buffer. toString returns everything written to it so far, even after close.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        return new LogForTesting(baos) {
            @Override
            public String toString() {
                return baos.toString();
            }
        };
    }

    class LogForTesting implements AutoCloseable {
        /**
         * Static, so only one capture exists process-wide. Opening another replaces it, and
         * closing any capture clears it for all.
         */
        private static PrintStream out = null;

        private LogForTesting(ByteArrayOutputStream baos) {
            // Capture starts as soon as the object is created.
            out = new PrintStream(baos);
        }

        @Override
        public void close() {
            // Each StdLog goes back to its own stream.
            out = null;
        }
    }
}
