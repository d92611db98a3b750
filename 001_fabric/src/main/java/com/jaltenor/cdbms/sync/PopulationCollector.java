package com.jaltenor.cdbms.sync;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.TablePopulation;
import com.jaltenor.cdbms.lut.TablePopulationObject;
import com.jaltenor.fabric.common.TableSchema;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Picks the populations a sync on demand must run: those of the tables asked for and of the tables they
 * depend on.
 */
public final class PopulationCollector {

    private PopulationCollector() {
    }

    /**
     * The LU's populations (in sync order) of the tables the context asks for in the LU and of the
     * tables their populations link to, transitively; all of them when none are asked for.
     */
    public static List<TablePopulation> collect(LUType luType, SyncOnDemandContext context) {
        List<TablePopulation> all = luType.getPopulationCollection();
        Set<String> asked = context.getToSyncTables(luType.luName);
        if (asked == null) {
            return all;
        }
        Set<String> tables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Deque<String> pending = new ArrayDeque<>();
        asked.forEach(t -> pending.add(TableSchema.parseTableName(t)));
        while (!pending.isEmpty()) {
            String table = pending.poll();
            if (tables.add(table)) {
                all.stream().filter(p -> p.getLudbObjectName().equalsIgnoreCase(table) && p instanceof TablePopulationObject)
                        .flatMap(p -> ((TablePopulationObject) p).links.stream())
                        .map(l -> (String) l.from.get("table")).forEach(pending::add);
            }
        }
        return all.stream().filter(p -> tables.contains(p.getLudbObjectName())).toList();
    }
}
