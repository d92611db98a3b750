/*
 * Backs up the schemas of the reference LU and returns one Schema/Status row per schema. It first
 * checks the node mode, that a reference LU exists and that backup storage is configured, then
 * resolves the requested names against the LU's schemas. A single schema is backed up on the
 * session's own connection. Several are backed up in parallel on a bounded pool, each task with
 * its own Fabric DB connection, while an abort handler on the current task stops pending work.
 */
package com.jaltenor.fabric.session.command.commonArea;

import com.jaltenor.cdbms.DriverProperties;
import com.jaltenor.cdbms.commonArea.jobs.CommonTableUtils;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.threadPool.K2ThreadPool;
import com.jaltenor.fabric.fabricdb.FabricDBConfig;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.task.FabricTask;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RefBackupCommand extends SimpleFabricCommand<CommandDefinition.REF_BACKUP> {

    private static final String[] columnsNames = new String[]{
            "Schema",
            "Status",
    };
    private static final Type[] columnsTypes = new Type[]{
            String.class,
            String.class,
    };

    public RefBackupCommand() {
        super(columnsNames, columnsTypes);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.REF_BACKUP> statementParams) throws Exception {
        Fabric.assertNotFdbOne();

        StatementParamsFrame<CommandDefinition.REF_BACKUP> map = statementParams.first();

        List<String> schemas = map.listOfStrings(CommandDefinition.REF_BACKUP.SCHEMAS);

        Optional<LUType> refLu = Fabric.tryGetRefType();
        if (!refLu.isPresent()) {
            throw new SQLException("Reference LU was not found");
        }

        // A storage setting of "none", in any case, disables backups, so the command fails before
        // doing any work.
        if (Configurator.load(FabricDBConfig.class).commonsBackupStorage().equalsIgnoreCase("none")) {
            throw new SQLException("Backup storage is 'none'");
        }

        // The set ignores case, so schema names that differ only in case collapse into one entry
        // and the schemas are processed in alphabetical order.
        Set<String> allSchemas = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        refLu.get().ludbObjects.values().forEach(t -> allSchemas.add(t.schemaName));

        Set<String> selectedSchemas = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // No names, or the all marker, selects every schema; otherwise requested names not found
        // among the LU's schemas (ignoring case) are dropped without an error.
        if(CommonTableUtils.isAll(schemas) || Util.isEmpty(schemas)) {
            selectedSchemas = allSchemas;
        } else {
            for (String s : schemas) {
                if(allSchemas.contains(s)) {
                    selectedSchemas.add(s);
                }
            }
        }

        // Raised when every requested name was unknown.
        if(Util.isEmpty(selectedSchemas)) {
            throw new SQLException("No schemas selected");
        }

        // Synchronized because worker threads add failure rows concurrently with each other.
        List<Object[]> results = Collections.synchronizedList(new ArrayList<>(schemas.size()));

        // A single schema runs synchronously on the session connection, so its exception
        // propagates to the caller instead of becoming a row.
        if (selectedSchemas.size() == 1) {
            String s = selectedSchemas.stream().findFirst().get();
            session.connection().backup(s);
            results.add(new Object[]{s, "Success"});
        } else {
            // Pool size is capped by both MAX_REF_BACKUP_THREADS and the schema count, e.g. 3
            // schemas with a limit of 8 use 3 threads.
            K2ThreadPool threads = new K2ThreadPool.Builder("ref_backup",
                    Math.min(DriverProperties.getInstance().MAX_REF_BACKUP_THREADS, selectedSchemas.size())).withQueueSize(10).build();
            AtomicBoolean isAborted = new AtomicBoolean(false);
            List<Future<Object>> futures = new ArrayList<>();
            try {
                for (String s : selectedSchemas) {
                    // The row is added up front as "Aborted" and switched to "Success" in place
                    // when the backup finishes, so a schema skipped after an abort, or cancelled,
                    // keeps the Aborted status.
                    Object[] res = new Object[]{s, "Aborted"};
                    results.add(res);
                    futures.add(threads.submit(() -> {
                        try {
                            if(!isAborted.get()) {
                                // Each task opens and closes its own connection rather than
                                // sharing the session's.
                                try (FabricDBConnection c = Fabric.getFabricDbConnection()) {
                                    Util.sleep(20_000);
                                    c.backup(s);
                                    res[1] = "Success";
                                }
                            }
                        } catch (Exception ex) {
                            // Failures after an abort are not reported; any other failure adds a
                            // second row holding the exception, while the first row for that
                            // schema stays Aborted.
                            if(!isAborted.get()) {
                                results.add(new Object[]{s, ex});
                            }
                        }
                        return null;
                    }));
                }
                //noinspection resource
                FabricTask.current().onAbort(t -> {
                    isAborted.set(true);
                    futures.forEach(f -> f.cancel(true));
                });
                // After this no new tasks are accepted; the wait is effectively unbounded, so the
                // command returns only after every task has ended.
                threads.shutdown();
                threads.awaitTermination(Integer.MAX_VALUE, TimeUnit.DAYS);
            } finally {
                // Reached when the wait is cut short, for example by an exception or interruption,
                // so the remaining workers are stopped.
                if (!threads.isTerminated()) {
                    threads.shutdownNow();
                }
            }
        }

        return results;
    }
}
