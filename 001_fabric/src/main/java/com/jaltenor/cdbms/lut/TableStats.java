package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.lut.map.MapObject;
import com.jaltenor.fabric.common.TableSchema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Run statistics of the objects (map objects, enrichments) of one sync, saved to the instance:
 * each run's table, object, type, start and end go to the schema's {@code _k2_objects_info}
 * (a population's map objects under the population, type 6; an enrichment under its name, type 10).
 */
public class TableStats {

    private static final int ENRICHMENT_TYPE = 10;
    private final Connection mdb;
    private final String schema;
    private final List<Run> runs = new ArrayList<>();
    private final ThreadLocal<Run> current = new ThreadLocal<>();

    public TableStats(Connection mdb, String schema) {
        this.mdb = mdb;
        this.schema = schema;
    }

    public void startObjectRun(MapObject mapObject) {
        TablePopulation p = mapObject.getPopulation();
        start(new Run(p == null ? "" : p.getLudbObjectName(), p == null ? mapObject.mapObjectName : p.getPopulationName(), TableObject.POPULATION_TYPE));
    }

    public void startObjectRun(Enrichment enrichment) {
        start(new Run(TableSchema.parseTableName(enrichment.k2StudioName), enrichment.columnName, ENRICHMENT_TYPE));
    }

    /** Ends the run the calling thread started last. */
    public void endObjectRun() {
        Run run = current.get();
        if (run != null) {
            run.end = System.currentTimeMillis();
            current.remove();
        }
    }

    /** Writes the ended runs (the latest per table and object wins) and forgets them. */
    public void saveStats() throws SQLException {
        List<Run> ended;
        synchronized (runs) {
            ended = runs.stream().filter(r -> r.end > 0).toList();
            runs.removeAll(ended);
        }
        String sql = "INSERT INTO \"" + schema.replace("\"", "\"\"") + "\".\"_k2_objects_info\" (table_name, object_name, type, "
                + "end_sync_time, start_write_time, last_write_time, time_to_populate_in_sec, next_time_to_populate_object) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, 0) ON CONFLICT (table_name, object_name) DO UPDATE SET type = excluded.type, "
                + "start_write_time = excluded.start_write_time, last_write_time = excluded.last_write_time, "
                + "time_to_populate_in_sec = excluded.time_to_populate_in_sec";
        try (PreparedStatement ps = mdb.prepareStatement(sql)) {
            for (Run r : ended) {
                ps.setString(1, r.table);
                ps.setString(2, r.object);
                ps.setInt(3, r.type);
                ps.setLong(4, r.end);
                ps.setLong(5, r.start);
                ps.setLong(6, r.end);
                ps.setDouble(7, (r.end - r.start) / 1000.0);
                ps.executeUpdate();
            }
        }
    }

    private void start(Run run) {
        current.set(run);
        synchronized (runs) {
            runs.add(run);
        }
    }

    /** One object run. */
    private static final class Run {
        final String table;
        final String object;
        final int type;
        final long start = System.currentTimeMillis();
        long end;

        Run(String table, String object, int type) {
            this.table = table;
            this.object = object;
            this.type = type;
        }
    }
}
