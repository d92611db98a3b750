/*
 * Keeps a process-wide registry of named tables, each built by the currently set factory and
 * wrapped in MTableImp. Creating under an existing name replaces the previous table and closes it;
 * removal also closes. The factory is static and only affects tables created after it changes.
 */
package com.jaltenor.fabric.common.mtable;

import com.jaltenor.fabric.common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MTables {
    /**
     * MTableMem's constructor matches MTableFactory.create, which makes the in-memory engine the
     * default.
     */
    public static final MTableFactory STANDARD_FACTORY = MTableMem::new;
    private static MTableFactory factory = STANDARD_FACTORY;
    private static final Map<String, MTableImp> mtables = new ConcurrentHashMap<>();

    public static void factory(MTableFactory factory) {
        MTables.factory = Util.def(factory, STANDARD_FACTORY);
    }

    public static void create(String name, String[] columns, Iterable<Object[]> rows) {
        create(name, columns, rows, null);
    }

    public static void create(String name, String[] columns, Iterable<Object[]> rows, Object moreInfo) {
        if (Util.isEmpty(name))
            throw new IllegalStateException("MTable name cannot be empty");
        if (columns.length == 0)
            throw new IllegalArgumentException("MTable cannot have 0 columns");
        // put returns the table previously under this name, if any, which is then closed; the
        // factory consumes the rows before the new table becomes visible.
        Util.safeClose(mtables.put(name, new MTableImp(columns, factory.create(name, columns, rows), name, moreInfo)));
    }

    public static MTable get(String name) {
        MTable mTable = mtables.get(name);
        if (mTable == null)
            throw new IllegalArgumentException("MTable \"" + name + "\" not found");
        return mTable;
    }

    public static void remove(String name) {
        Util.safeClose(mtables.remove(name));
    }

    public static void removeAll() {
        // Tables are copied out and the map cleared before closing, so get no longer returns them
        // once they are closed.
        List<MTableImp> t = new ArrayList<>(mtables.values());
        mtables.clear();
        t.forEach(Util::safeClose);
    }

    public static List<MTable> getAll() {
        return new ArrayList<>(mtables.values());
    }
}
