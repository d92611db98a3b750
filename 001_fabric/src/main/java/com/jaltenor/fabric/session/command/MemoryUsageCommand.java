/*
 * Reports memory figures as rows of elapsed time, step name and info text. The JVM's used, total
 * and max memory come first. When the statement's GC flag is set, a garbage collection is
 * requested and the figures are read again. Then every field of the connection's storage
 * performance snapshot becomes one row. One stopwatch, started when the call begins, gives each
 * row its elapsed value, read at the moment that row is built.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.storage.MdbPerfData;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.MEMORY_USAGE;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

public class MemoryUsageCommand extends SimpleFabricCommand<MEMORY_USAGE> {

    /**
     * The order of these names must match the order of values in every row built in simpleExecute,
     * and the types in COL_TYPES at the same positions.
     */
    private static final String[] COL_NAMES = {
            "elapsed", "step", "info"
    };

    private static final Type[] COL_TYPES = {
            Long.class, String.class, String.class
    };

    public MemoryUsageCommand() {
        super(COL_NAMES, COL_TYPES);
    }

    /**
     * Only the three numbers from Util.memory are formatted. The "(MB)" in the step label is text
     * only and no conversion happens here.
     */
    private String stringify(Util.MemoryInfo mem) {
        return String.format("Used: %d, Total: %d Max: %d", mem.used(), mem.total(), mem.max());
    }


    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<MEMORY_USAGE> statement) {
        LongSupplier sw = Time.stopWatch();
        List<Object[]> l = new ArrayList<>();
        l.add(new Object[]{sw.getAsLong(), "jvm (MB)", stringify(Util.memory())});
        if (statement.first().bool(MEMORY_USAGE.GC)) {
            // System.gc and runFinalization are requests to the JVM, so the second reading is not
            // guaranteed to differ from the first.
            System.gc();
            System.runFinalization();
            l.add(new Object[]{sw.getAsLong(), "jvm after gc (MB)", stringify(Util.memory())});
        }
        MdbPerfData perfSnapshot = session.connection().perfSnapshot();
        // Each snapshot field becomes a row whose step is the field name prefixed with mdb_ and
        // whose info is the value's text. For example, a field named x gives step mdb_x.
        parseMdbStats(perfSnapshot).forEach(e -> l.add(new Object[]{sw.getAsLong(), "mdb_" + e.name, e.value}));
        return l;
    }

    /**
     * Holds one snapshot field name and its value as text.
     */
    private static class MdbStat {
        private final String name;
        private final String value;

        public MdbStat(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    // Round-trips the snapshot through JSON to get its fields as a name/value map
    private static List<MdbStat> parseMdbStats(MdbPerfData perfSnapshot) {
        Map<String, Object> json = Json.get().fromJson(Json.get().toJson(perfSnapshot));
        return json.entrySet().stream()
                .map(e -> new MdbStat(e.getKey(), e.getValue().toString()))
                .toList();
    }
    
}
