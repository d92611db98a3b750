package com.jaltenor.fabric.systemDbProxy;

import com.jaltenor.fabric.common.io.IoCommand;
import com.jaltenor.fabric.common.io.basic.IoSimpleResultSet;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Fabric-specific commands understood in system-DB proxy mode; NONE marks plain SQL.
 * DESCRIBE KEYSPACES lists the keyspaces of the system DB, DESCRIBE TABLES their tables.
 */
public enum InternalDbIoSessionCommand {
    NONE,
    DESCRIBE_KEYSPACES,
    DESCRIBE_TABLES;

    /**
     * The command the query text names, or NONE for plain SQL. Case, runs of blanks and trailing
     * semicolons do not matter.
     */
    public static InternalDbIoSessionCommand parse(String query) {
        if (query == null) {
            return NONE;
        }
        String text = query.strip().replaceAll("[\\s;]+$", "").replaceAll("\\s+", "_").toUpperCase(Locale.ROOT);
        for (InternalDbIoSessionCommand c : values()) {
            if (c != NONE && c.name().equals(text)) {
                return c;
            }
        }
        return NONE;
    }

    /**
     * Runs the command on the system DB; the commands take no parameters.
     */
    public IoCommand.Result execute(Object[] params) throws Exception {
        if (this == NONE) {
            throw new IllegalStateException("Plain SQL runs on the system DB session, not as a command");
        }
        List<Object[]> rows = new ArrayList<>();
        for (String keyspace : keyspaces()) {
            if (this == DESCRIBE_KEYSPACES) {
                rows.add(new Object[]{keyspace});
            } else {
                InternalDb.instance.execute("SELECT name FROM " + keyspace + ".sqlite_master WHERE type = 'table' ORDER BY name", List.of())
                        .stream().forEach(r -> rows.add(new Object[]{keyspace, r.getString("name")}));
            }
        }
        return this == DESCRIBE_KEYSPACES
                ? new IoSimpleResultSet(new String[]{"keyspace"}, new Type[]{String.class}, rows)
                : new IoSimpleResultSet(new String[]{"keyspace", "table"}, new Type[]{String.class, String.class}, rows);
    }

    /**
     * The keyspaces attached to system DB sessions, in their attach order.
     */
    private static List<String> keyspaces() {
        InternalDbResult databases = InternalDb.instance.execute("PRAGMA database_list", List.of());
        return databases.stream().map(r -> r.getString("name"))
                .filter(n -> !n.equals("main") && !n.equals("temp"))
                .toList();
    }
}
