/*
 * Base for file-system sessions: subclasses supply the raw streams and five file operations, and
 * this class turns commands and parameter maps into calls on them. Both statement kinds end in
 * run, which picks an FsCommand from the first argument, checks the argument count and dispatches.
 * write wraps the subclass stream in an optional buffer and hands it to one shared
 * TxOutputStreams, along with an action that removes the written path. The transaction methods
 * forward to that same object. read wraps the input so that it closes itself at end of data.
 */
package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.AbstractIoSession;
import com.jaltenor.fabric.common.io.IoCommand;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

public abstract class AbstractFileSystem extends AbstractIoSession {

    /**
     * Kept in the same order as LS_TYPES, so each index pairs a label with its type; index 1 pairs
     * "size" with Long. Both are protected so subclasses can use them.
     */
    protected static final String[] LS_LABELS = new String[]{"name", "size", "createTime", "lastModifiedTime", "lastAccessTime", "directory"};
    protected static final Type[] LS_TYPES = new Type[]{String.class, Long.class, Long.class, Long.class, Long.class, Boolean.class};
    /**
     * One instance per session: every stream from write is registered here, and the transaction
     * methods below act on it.
     */
    private final TxOutputStreams tx = new TxOutputStreams();

    @Override
    public IoCommand.Statement statement() {
        return new FileSystemStatement();
    }

    @Override
    public IoCommand.Statement prepareStatement(String command) throws Exception {
        return new FileSystemPreparedStatement(command);
    }

    private class FileSystemStatement implements IoCommand.Statement {
        @Override
        public IoCommand.Result execute(Object... params) throws Exception {
            return run(params);
        }
    }
    private class FileSystemPreparedStatement implements IoCommand.Statement {
        private final String command;

        private FileSystemPreparedStatement(String command) {
            this.command = command;
        }

        @Override
        public IoCommand.Result execute(Object... params) throws Exception {
            // The fixed command text goes first, so prepareStatement("mv").execute("a", "b") runs
            // as run(["mv", "a", "b"]).
            return run(Stream.concat(Arrays.stream(new Object[]{command}), Arrays.stream(params)).toArray(Object[]::new));
        }
    }

    /**
     * paramCount counts only the arguments after the command name; run requires exactly paramCount
     * + 1 entries. ls takes folder, filter and a recursive flag.
     */
    private enum FsCommand {
        ls(3),
        rm(1),
        mv(2),
        cp(2),
        md(1);

        final int paramCount;

        FsCommand(int paramCount) {
            this.paramCount = paramCount;
        }
    }

    @Override
    public final OutputStream write(Map<String, Object> params) throws Exception {
        String path = path(params);
        // append is true only when a map is given and its "append" entry converts to true.
        var append = params != null && ParamConvertor.toBool(params.get("append"));
        var out = BufferedIoStreams.wrap(outputStream(path, append), params);
        // When appending, the action does nothing, so content already in the file is kept;
        // otherwise it calls rm on the same path.
        return tx.manage(out, append? ()->{}:()-> rm(path));
    }

    @Override
    public final InputStream read(Map<String, Object> params) throws Exception {
        return new IoInputStream(BufferedIoStreams.wrap(inputStream(path(params)), params));
    }

    private static class IoInputStream extends FilterInputStream {
        /**
         * Starts true; getAndSet(false) lets only the first close reach the wrapped stream, so an
         * explicit close after the automatic one at end of data does nothing.
         */
        private final AtomicBoolean closeOnce = new AtomicBoolean(true);

        IoInputStream(InputStream in) {
            super(in);
        }

        private int checkClose(int read) {
            // Closes as soon as a read reports -1 and still returns the -1 to the caller.
            if(read == -1)
                Util.safeClose(this);
            return read;
        }

        @Override
        public int read() throws IOException {
            return checkClose(super.read());
        }

        @Override
        public int read(byte[] b) throws IOException {
            return checkClose(super.read(b));
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return checkClose(super.read(b, off, len));
        }

        @Override
        public void close() throws IOException {
            if(closeOnce.getAndSet(false))
            super.close();
        }
    }

    private String path(Map<String, Object> params) {
        // A null map or a missing "path" key yields null, which is passed to the subclass
        // unchanged.
        Object value = params==null? null : params.get("path");
        return value == null? null : value.toString();
    }

    protected abstract OutputStream outputStream(String path, boolean append) throws Exception;
    protected abstract InputStream inputStream(String path) throws Exception;

    @Override
    public boolean isTransactional() {
        return tx.isTransactional();
    }

    @Override
    public void beginTransaction() {
        tx.beginTransaction();
    }

    @Override
    public void commit() {
        tx.commit();
    }

    @Override
    public void rollback() {
        tx.rollback();
    }

    private IoCommand.Result run(Object[] params) throws IOException {
        // An empty argument array has no command name to parse.
        if(params.length == 0)
            throw new IllegalArgumentException("Command not supplied");

        // params[0] goes through String.valueOf, so a null command becomes the text "null".
        FsCommand fsc = Util.parseEnum(FsCommand.class, String.valueOf(params[0]));
        // For example, ["rm", "a", "b"] has length 3 but rm needs 2, giving "rm expects 1
        // arguments but got 2".
        if(params.length != fsc.paramCount + 1)
            throw new IllegalArgumentException(String.format("%s expects %d arguments but got %d", fsc, fsc.paramCount, (params.length -1)));

        return switch (fsc) {
            case cp -> cp(String.valueOf(params[1]), String.valueOf(params[2]));
            // params[3] is converted to the recursive flag with ParamConvertor.toBool.
            case ls -> ls(String.valueOf(params[1]), String.valueOf(params[2]), ParamConvertor.toBool(params[3]));
            case rm -> rm(String.valueOf(params[1]));
            case mv -> mv(String.valueOf(params[1]), String.valueOf(params[2]));
            case md -> md(String.valueOf(params[1]));
        };
    }

    protected abstract IoCommand.Result ls(String folder, String filter, boolean recursive) throws IOException;
    protected abstract IoCommand.Result rm(String fileOrFolder) throws IOException;
    protected abstract IoCommand.Result mv(String from, String to) throws IOException;
    protected abstract IoCommand.Result cp(String from, String to) throws IOException;
    protected abstract IoCommand.Result md(String folder) throws IOException;
}
