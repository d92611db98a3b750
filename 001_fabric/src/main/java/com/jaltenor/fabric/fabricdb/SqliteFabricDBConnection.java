package com.jaltenor.fabric.fabricdb;

import com.jaltenor.cdbms.shared.jdbc.delegates.ConnectionDelegate;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.cache.MdbCache;
import com.jaltenor.fabric.fabricdb.datachange.TableDataChange;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.fabricdb.storage.MdbPerfData;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.sqlite.core.Codes;

/**
 * A connection of {@link SqliteFabricDB}: a SQLite main connection on which instances are
 * attached under their schema's name, with SQL functions registered through org.sqlite.Function.
 */
public class SqliteFabricDBConnection extends ConnectionDelegate implements FabricDBConnection {

    /**
     * An attached instance: its id and whether this connection holds its write lock.
     */
    private record Attached(String iid, boolean exclusive) {
    }

    private final Map<String, Attached> attached = new ConcurrentHashMap<>();
    private final Consumer<SqliteFabricDBConnection> onClose;

    SqliteFabricDBConnection(Connection main, Consumer<SqliteFabricDBConnection> onClose) {
        super(main);
        this.onClose = onClose;
    }

    @Override
    public Delta attach(String lu, String iid, MdbCache.Mode mode, boolean exclusive) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public Delta attach(String lu, String iid, MdbCache.Mode mode, boolean exclusive, boolean load) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Detaches the schema; SQLite's error for a schema that is not attached reaches the caller.
     */
    @Override
    public void detach(String lu) {
        Util.rte(() -> {
            try (Statement s = delegate.createStatement()) {
                s.execute("DETACH DATABASE \"" + lu.replace("\"", "\"\"") + "\"");
            }
        });
        attached.remove(lu);
    }

    @Override
    public void evict(String lu) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void save(String lu, boolean flush, Map<String, Object> scope) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public String[] attachedSchemas() {
        return attached.keySet().toArray(new String[0]);
    }

    @Override
    public String iid(String lu) {
        Attached a = attached.get(lu);
        return a == null ? null : a.iid();
    }

    @Override
    public long version(String lu) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public boolean exclusive(String lu, boolean on) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * False for a schema that is not attached.
     */
    @Override
    public boolean isExclusive(String lu) {
        Attached a = attached.get(lu);
        return a != null && a.exclusive();
    }

    @Override
    public void refreshMetadata(String lu) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Registers a deterministic SQL function taking as many arguments as {@code paramTypes} has
     * (any number when the last one is an array); each argument is converted to its declared type.
     */
    @Override
    public void function(String name, Function<Object[], Object> impl, Class<?>[] paramTypes) {
        boolean varargs = paramTypes.length > 0 && paramTypes[paramTypes.length - 1].isArray();
        Util.rte(() -> org.sqlite.Function.create(delegate, name, new SqlFunction(impl, paramTypes, varargs),
                varargs ? -1 : paramTypes.length, org.sqlite.Function.FLAG_DETERMINISTIC));
    }

    @Override
    public void addTrigger(String name, String lu, String table, Consumer<TableDataChange> onChange) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void removeTrigger(String name, String lu, String table) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void removeTriggers(String lu) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void backup(String schema) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public long blobSize(String lu, String iid) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public boolean erase(String lu, String iid) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public Stream<String> listInstances(String lu) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public MdbPerfData perfSnapshot() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Closes the main connection, which releases every attached instance.
     */
    @Override
    public void close() throws SQLException {
        try {
            delegate.close();
        } finally {
            attached.clear();
            onClose.accept(this);
        }
    }

    /**
     * A SQL function calling a Java function with the arguments converted to the declared types.
     */
    private static class SqlFunction extends org.sqlite.Function {
        private final Function<Object[], Object> impl;
        private final Class<?>[] paramTypes;
        private final boolean varargs;

        SqlFunction(Function<Object[], Object> impl, Class<?>[] paramTypes, boolean varargs) {
            this.impl = impl;
            this.paramTypes = paramTypes;
            this.varargs = varargs;
        }

        @Override
        protected void xFunc() throws SQLException {
            Object[] args = new Object[args()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = varargs && i >= paramTypes.length - 1 ? paramTypes[paramTypes.length - 1].getComponentType() : paramTypes[i];
                args[i] = value(i, type);
            }
            setResult(impl.apply(args));
        }

        private Object value(int i, Class<?> type) throws SQLException {
            int sqlType = value_type(i);
            if (sqlType == Codes.SQLITE_NULL) {
                return null;
            }
            if (type == String.class) {
                return value_text(i);
            }
            if (type == long.class || type == Long.class) {
                return value_long(i);
            }
            if (type == int.class || type == Integer.class) {
                return value_int(i);
            }
            if (type == double.class || type == Double.class) {
                return value_double(i);
            }
            if (type == boolean.class || type == Boolean.class) {
                return value_long(i) != 0;
            }
            if (type == byte[].class) {
                return value_blob(i);
            }
            return switch (sqlType) {
                case Codes.SQLITE_INTEGER -> value_long(i);
                case Codes.SQLITE_FLOAT -> value_double(i);
                case Codes.SQLITE_BLOB -> value_blob(i);
                default -> value_text(i);
            };
        }

        private void setResult(Object value) throws SQLException {
            if (value == null) {
                result();
            } else if (value instanceof Double || value instanceof Float) {
                result(((Number) value).doubleValue());
            } else if (value instanceof Number n) {
                result(n.longValue());
            } else if (value instanceof Boolean b) {
                result(b ? 1 : 0);
            } else if (value instanceof byte[] bytes) {
                result(bytes);
            } else {
                result(value.toString());
            }
        }
    }
}
