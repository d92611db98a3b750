/*
 * Static helpers shared by the rest of the code: null and empty checks, exception wrapping and
 * unwrapping, thread and interrupt handling, stream and file I/O, environment lookup with ${...}
 * expansion, and small array and iterator tools. Wherever a failure is swallowed or wrapped,
 * checkInterrupt restores the interrupt flag if that failure was an InterruptedException, so
 * callers can still see the interrupt. Settings are read through env, where a JVM system property
 * takes precedence over an environment variable of the same name.
 */
package com.jaltenor.fabric.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Util {
    private static final Log log = Log.a(Util.class);
    private static final String CONF_DIR = "FABRIC_CONF";
    private static final String HOME_DIR = "FABRIC_HOME";
    private static final String ROOT_DIR = "ROOTDIR";

    public static ClassLoader classLoader() {
        // Falls back to the thread's context loader when the class was loaded by the bootstrap
        // loader, which reports null.
        ClassLoader cl = Util.class.getClassLoader();
        if (cl == null)
            cl = Thread.currentThread().getContextClassLoader();
        return cl;
    }

    @FunctionalInterface public interface WrapProcedure { void f() throws Throwable; }

    public static boolean eq(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static <T> T def(T val, T def) {
        return val == null ? def : val;
    }

    public static Thread thread(Runnable runnable) {
        return thread(runnable.getClass().getSimpleName(), runnable);
    }

    public static Thread thread(String name, Runnable runnable) {
        // Any throwable from the task is logged instead of reaching the thread's default handler.
        Thread t = new Thread(() -> {
            try {
                runnable.run();
            } catch (Throwable t1) {
                log.error(t1);
            }
        });
        // Daemon, so these threads never keep the JVM alive on their own.
        t.setDaemon(true);
        t.setName(name);
        t.start();
        return t;
    }

    private static final int DRAIN_BUFFER_SIZE = 4096;


    public static boolean join(Thread thread, int timeout) {
        // An interrupt during join is caught by safeExecution, which restores the flag and yields
        // false.
        return safeExecution(() -> {
            thread.join(timeout);
            if (thread.isAlive()) {
                StringBuilder sb = new StringBuilder("Failed to join " + thread.getName());
                // Logs where the still-running thread is stuck, to show why it did not finish in
                // time.
                for (StackTraceElement frame : thread.getStackTrace())
                    sb.append("\n   ").append(frame);
                log.error(sb.toString());
                return false;
            }
            return true;
        }).orElse(false);
    }

    public static <T extends AutoCloseable> T safeClose(T closeable) {
        // Clears a pending interrupt so close runs without it, then restores it in finally if
        // close did not set it again.
        boolean isInterrupted = Thread.interrupted();
        try {
            if (closeable != null)
                closeable.close();
        } catch (Exception e) {
            // closeable cannot be null here, because a null value never reaches close. The failure
            // is logged only at debug level or for a synthetic class.
            if (log.isDebugEnabled() || closeable.getClass().isSynthetic())
                log.warn("Error while trying to safeClose", e);
            checkInterrupt(e);
        } finally {
            if (isInterrupted && !Thread.currentThread().isInterrupted())
                Thread.currentThread().interrupt();
        }
        return closeable;
    }

    private static void checkInterrupt(Throwable e) {
        // Only a top-level InterruptedException counts; one nested as a cause is not checked.
        if (e instanceof InterruptedException)
            Thread.currentThread().interrupt();
    }

    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // Restores the flag before wrapping, so callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <K,V> Map<K,V> map(Object...params) {
        Map<K,V> m = new LinkedHashMap<>();
        // Takes alternating keys and values in insertion order; an odd trailing argument is
        // dropped, e.g. map("a", 1, "b") gives {a=1}, and a repeated key keeps its first position
        // but takes its last value.
        for(int i = 0; i < params.length-1; i+=2)
            m.put((K) params[i], (V) params[i+1]);
        return m;
    }

    public static <T extends Enum> T parseEnum(Class<T> enumeration, String value) {
        try {
            return (T) Enum.valueOf(enumeration, value);
        } catch (RuntimeException e) {
            // The message lists every valid constant name.
            throw new RuntimeException(value + " is not a valid " + enumeration.getSimpleName() + " [" +
                Stream.of(enumeration.getEnumConstants()).map(Enum::name).collect(Collectors.joining(", ")) + "]");
        }
    }

    public static boolean isEmpty(Map m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(Collection c) {
        return c == null || c.isEmpty();
    }

    @FunctionalInterface public interface WrapFunction<T> { T f() throws Throwable; }

    public static <T> T rte(WrapFunction<T> wrap) {
        try {
            return wrap.f();
        } catch (Throwable e) {
            checkInterrupt(e);
            // A RuntimeException passes through unchanged; checked exceptions and Errors are
            // wrapped in a new RuntimeException.
            throw wrapCause(RuntimeException::new, e);
        }
    }

    public static void rte(WrapProcedure wrap) {
        try {
            wrap.f();
        } catch (Throwable e) {
            checkInterrupt(e);
            throw wrapCause(RuntimeException::new, e);
        }
    }

    public static UUID fastUUID() {
        byte[] data = new byte[16];
        ThreadLocalRandom.current().nextBytes(data);
        // Sets the version nibble to 4 and the variant bits to binary 10, as required for version
        // 4 random UUIDs.
        data[6] &= 0x0f;
        data[6] |= 0x40;
        data[8] &= 0x3f;
        data[8] |= 0x80;
        long msb = 0;
        long lsb = 0;
        // Packs bytes 0-7 big-endian into the high long and bytes 8-15 into the low long.
        for (int i = 0; i < 8; i++)
            msb = (msb << 8) | (data[i] & 0xff);
        for (int i = 8; i < 16; i++)
            lsb = (lsb << 8) | (data[i] & 0xff);
        return new UUID(msb, lsb);
    }

    public static <E extends Throwable> E wrapCause(BiFunction<String, Throwable, E> newException, Throwable cause) {
        // The wrapper's message is the cause's message, or its toString when the message is null.
        E wrap = newException.apply(def(cause.getMessage(), cause.toString()), cause);
        // If the cause already has the wrapper's class or a subclass of it, the cause itself is
        // returned and the new wrapper is discarded.
        return wrap.getClass().isInstance(cause) ? (E)cause : wrap;
    }

    public static <E extends Throwable> E unwrapCause(Throwable t, Class<E> type) {
        if (t == null)
            return null;
        if (type.isInstance(t))
            return (E)t;
        // Walks the cause chain until a match is found; returns null when the chain ends without
        // one.
        return unwrapCause(t.getCause(), type);
    }

    public static void safeExecution(WrapProcedure wrap) {
        try {
            wrap.f();
        } catch (Throwable e) {
            log.warn("Got exception: {}", e.getMessage(), e);
            checkInterrupt(e);
        }
    }

    public static <T> Optional<T> safeExecution(WrapFunction<T> wrap) {
        try {
            // Optional.of throws on a null result, so a function returning null also ends in the
            // catch, logs a warning and yields an empty Optional.
            return Optional.of(wrap.f());
        } catch (Throwable e) {
            log.warn("Got exception: {}", e.getMessage(), e);
            checkInterrupt(e);
            return Optional.empty();
        }
    }

    /**
     * Runs cleanup while an earlier exception is pending; a cleanup failure is only logged, and e
     * is always rethrown. Declaring E as the return type lets a caller write throw
     * catchAndRelease(e, ...).
     */
    public static <E extends Throwable> E catchAndRelease(E e, WrapProcedure wrap) throws E {
        try {
            wrap.f();
        } catch (Throwable ee) {
            log.warn("Got exception: {} (while handling exception {})", ee.getMessage(), e.getMessage(), ee);
            checkInterrupt(ee);
        }
        throw e;
    }

    public static String dynamicString(String s, UnaryOperator<String> replaceWith) {
        return dynamicString(s, false, replaceWith);
    }

    public static String dynamicString(String s, boolean requireCurlyBraces, UnaryOperator<String> replaceWith) {
        // Shortcut: a string that starts with "$" and an identifier character is treated as one
        // variable, and the whole rest goes to replaceWith, e.g. "$HOME/x" asks for "HOME/x".
        if (!requireCurlyBraces && s.length() >= 2 && s.charAt(0) == '$' && Character.isJavaIdentifierPart(s.charAt(1)))
            return replaceWith.apply(s.substring(1));
        StringBuilder variable = new StringBuilder();
        StringBuilder result = new StringBuilder();
        int state = 0; // States: 0 - normal, 1 - start, 2+ - inside {}
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '$':
                    if (state == 0)
                        state = 1;
                    break;
                case '{':
                    // Each "{" after a "$" deepens the nesting, so "${a{b}}" yields the name
                    // "a{b}".
                    if (state > 0)
                        state++;
                    break;
                case '}':
                    // Only the brace that brings the depth back to 1 ends the variable.
                    if (state >= 2 && --state == 1) {
                        state = 0;
                        // Cuts the "$" and the "{" plus name already copied to result; variable
                        // holds that "{" plus the name, hence the extra 1 for the "$" and the
                        // substring(1) below. E.g. "a${X}b" gives "a" + replaceWith("X") + "b".
                        result.setLength(result.length() - 1 - variable.length());
                        String v = variable.toString().substring(1);
                        result.append(replaceWith.apply(v));
                        variable.setLength(0);
                        continue;
                    }
                    break;
                default:
                    if (state == 1)
                        state = 0;
                    break;
            }
            result.append(c);
            if (state >= 2)
                variable.append(c);
        }
        return result.toString();
    }

    public static String dynamicString(String s) {
        // Unset variables expand to an empty string.
        return dynamicString(s, r -> def(env(r), ""));
    }

    public static String env(String key) {
        return def(System.getProperty(key), System.getenv(key));
    }

    public static int drain(InputStream in, OutputStream out) throws IOException {
        try {
            int s = 0;
            byte[] buff = new byte[DRAIN_BUFFER_SIZE];
            int r;
            // Copies until read reports end of stream (or returns 0); only the input is closed
            // afterwards, and the output stays open.
            while ((r = in.read(buff)) > 0) {
                out.write(buff, 0, r);
                s += r;
            }
            return s;
        } finally {
            safeClose(in);
        }
    }

    /**
     * Reads stream until the buffer b is filled or the stream ends
     *
     * @param stream - data source stream
     * @param b      - byte array
     * @return number of read bytes
     * @throws IOException - in case of Input/Output exception
     */
    public static int readStreamBlock(InputStream stream, byte[] b) throws IOException {
        if (stream == null || b == null) throw new IllegalArgumentException();
        int read = 0;
        boolean end = false;
        // A single read may return fewer bytes than asked, so the loop runs until the buffer is
        // full or the stream ends.
        while (!end && read < b.length) {
            int i = stream.read(b, read, b.length - read);
            if (i > -1) read += i;
            else end = true;
        }
        return read;
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            drain(in, baos);
            return baos.toByteArray();
        }
    }

    public static String toString(InputStream in) throws IOException {
        // Decodes with the platform default charset.
        return new String(toByteArray(in));
    }

    public static void writeFile(File file, byte[] bytes) throws IOException {
        // Writes a sibling temporary file and moves it over the target in one atomic step, so
        // readers see either the old content or the complete new content.
        Path temp = Paths.get(file.getAbsolutePath() + ".__write_tmp");
        Path dest = Paths.get(file.getAbsolutePath());
        try {
            Files.write(temp, bytes);
            Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // On failure the temporary file is removed, with any delete error only logged, and the
            // original exception is rethrown.
            Util.safeExecution(() -> Files.delete(temp));
            throw e;
        }
    }

    public static byte[] readFile(File file) throws IOException {
        // The stream is closed by drain.
        return toByteArray(new FileInputStream(file));
    }

    public static Path configDir() {
        // Without FABRIC_CONF the config dir is the config folder under FABRIC_HOME, and homeDir
        // throws when FABRIC_HOME is also unset.
        return Optional.ofNullable(Util.env(CONF_DIR))
                .<Path>map(Paths::get)
                .orElseGet(() -> homeDir().resolve("config"));
    }

    public static Path homeDir() {
        return Optional.ofNullable(Util.env(HOME_DIR))
                .<Path>map(Paths::get)
                .orElseThrow(() -> new IllegalArgumentException("Path not defined. Use Environment variable or Jvm argument FABRIC_HOME"));
    }

    public static Path rootDir() {
        String rootDirEnv = Util.env(ROOT_DIR);
        if(rootDirEnv == null) {
            // Without ROOTDIR the parent of the working directory is used; that is null when the
            // working directory is a filesystem root.
            return Paths.get(System.getProperty("user.dir")).getParent();
        }
        return Paths.get(rootDirEnv);
    }

    public static byte[] concatArrays(byte[]... arrays) {
        int length = 0;
        // Null arrays are skipped in both passes, so they add no bytes.
        for(byte[] array: arrays){
            if(array != null) {
                length += array.length;
            }
        }
        byte[] result = new byte[length];
        int offset = 0;
        for(byte[] array: arrays){
            if(array != null) {
                System.arraycopy(array, 0, result, offset, array.length);
                offset += array.length;
            }
        }
        return result;
    }

    public record MemoryInfo(long used, long total, long max) {}

    public static MemoryInfo memory() {
        Runtime rt = Runtime.getRuntime();
        double megs = 1024.0 * 1024.0;
        long total = Math.round(rt.totalMemory() / megs);
        // Values are megabytes rounded to the nearest whole number; used is the allocated heap
        // minus its free part.
        long used = Math.round((rt.totalMemory()-rt.freeMemory()) / megs);
        long max = Math.round(rt.maxMemory() / megs);
        return new MemoryInfo(used, total, max);
    }

    public static String trimChar(String str, Character...c) {
        // Each character, quoted as a literal, becomes "^c+|c+$", stripping runs at both ends, e.g. '/' turns
        // "//a/b//" into "a/b". A null string returns null.
        return Optional.ofNullable(str)
            .map(s -> s.replaceAll(
                    Arrays.stream(c)
                        .map(cc -> String.format("^%s+|%s+$", Pattern.quote(cc.toString()), Pattern.quote(cc.toString())))
                        .collect(Collectors.joining("|")), ""))
            .orElse(str);
    }

    public static <T> Iterator<T> concatIterators(Iterator... iterators) {
        return new Iterator<>() {

            int i = 0;

            @Override
            public boolean hasNext() {
                // Advancing i skips exhausted iterators for good, so each element comes from the
                // first iterator that still has one.
                while(i < iterators.length) {
                    if(iterators[i].hasNext()) {
                        return true;
                    }
                    i++;
                }
                return false;
            }

            @Override
            public T next() {
                if(hasNext()) {
                    return  (T) iterators[i].next();
                }
                throw new NoSuchElementException();
            }
        };
    }

}
