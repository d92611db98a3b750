/*
 * Deletes the stored instances of one LU that no source reports as existing anymore, and returns a
 * single row of five counters. The LU name comes from the statement, and one source check is built
 * per enabled population of the LU's root table before any instance is read. Instance ids are then
 * streamed from the session connection, and each id is checked against all the checks and deleted
 * when none of them finds it. The checks are released in a finally block once the stream has been
 * consumed or has failed.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.lui.SourceEntityCheck;
import com.jaltenor.cdbms.lui.SourceEntityCheckFactory;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.TableObject;
import com.jaltenor.cdbms.lut.TablePopulationObject;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.sync.DeleteInstance;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class DeleteInstancesIfNotExistCommand extends SimpleFabricCommand<CommandDefinition.DELETE_INSTANCES_IF_NOT_EXIST> {

    /**
     * Column order must match the array built for the result row: total, not in source, check
     * failed, deleted, deletion failed.
     */
    private static final String[] COLS = {"Total in Fabric", "Total not in source", "Failed to check", "Deleted", "Deletion failed"};
    private static final Type[] TYPES = {Integer.class, Integer.class, Integer.class, Integer.class, Integer.class};
    private static final Log log = Log.a(DeleteInstancesIfNotExistCommand.class);

    public DeleteInstancesIfNotExistCommand() {
        super(COLS, TYPES);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.DELETE_INSTANCES_IF_NOT_EXIST> statementParams) throws Exception {

        // The command is refused unless the config flag enables it, before any LU lookup or source
        // check is created.
        if (!Fabric.config().DELETE_INSTANCES_IF_NOT_EXIST_COMMAND_ENABLED) {
            throw new IllegalArgumentException("Unsupported command");
        }

        // Atomic counters are used because the forEach lambda cannot reassign local variables.
        AtomicInteger total = new AtomicInteger(0);
        AtomicInteger totalNotInSource = new AtomicInteger(0);
        AtomicInteger deleted = new AtomicInteger(0);
        AtomicInteger deletionFailed = new AtomicInteger(0);
        AtomicInteger checkFailed = new AtomicInteger(0);

        String luName = statementParams.first().string(CommandDefinition.DELETE_INSTANCES_IF_NOT_EXIST.LU_NAME);
        LUType luType = LUTypeFactoryImpl.getInstance().getTypeByName(luName);

        // Checks are built up front, so an LU with a population that has no check fails here,
        // before any instance is touched.
        List<SourceEntityCheck> sourceChecks = getSourceChecks(luType.getRootObject(), session);

        try (Stream<String> ids = session.connection().listInstances(luType.luName)) {
            ids.forEach(entityId -> {
                // Null ids are skipped and are not counted in the total.
                if (entityId == null) {
                    return;
                }
                total.incrementAndGet();
                final boolean existsInSource;
                try {
                    // A failed check counts only as check failed, and the instance is kept; for
                    // example 10 ids with 1 failed check, 6 found and 3 missing where 1 delete
                    // fails give the row 10, 3, 1, 2, 1.
                    existsInSource = checkEntityExistsInSource(entityId, sourceChecks);
                } catch (Throwable e) {
                    log.warn("Entity exists in source check failed for entity " + entityId, e);
                    checkFailed.incrementAndGet();
                    return;
                }

                if (!existsInSource) {
                    totalNotInSource.incrementAndGet();
                    try {
                        // Only ids that no check found reach this point, and a failing delete is
                        // logged and counted without stopping the scan.
                        DeleteInstance.delete(session, luName, entityId, false);
                        deleted.incrementAndGet();
                    } catch (Exception e) {
                        log.error("Failed to delete entity " + entityId, e);
                        deletionFailed.incrementAndGet();
                    }
                }
            });
        } finally {
            // The checks are released even if listing or streaming the instances throws.
            releaseResources(sourceChecks);
        }

        return Collections.singletonList(new Object[]{total.get(), totalNotInSource.get(), checkFailed.get(), deleted.get(), deletionFailed.get()});
    }

    /**
     * Builds one check per enabled population and throws CdbmsException as soon as the factory
     * returns null for any of them; with no enabled populations the list is empty, and every id is
     * then reported as not in source.
     */
    private List<SourceEntityCheck> getSourceChecks(TableObject rootPopulation, Session session) {
        List<SourceEntityCheck> checks = new ArrayList<>();
        for (TablePopulationObject population : rootPopulation.getEnabledTablePopulationObjects()) {
            SourceEntityCheck check = SourceEntityCheckFactory.getCheckForPopulation(population, session);
            if (check == null) {
                throw new CdbmsException("Can't check if instance exists in source for this LU");
            }
            checks.add(check);
        }
        return checks;
    }

    /**
     * Any-match: this returns true at the first check that finds the id, so the remaining checks
     * are not queried; any Throwable from a check propagates to the caller.
     */
    private boolean checkEntityExistsInSource(String entityId, List<SourceEntityCheck> sourceChecks) throws Throwable {
        for (SourceEntityCheck check : sourceChecks) {
            if (check.existsInSource(entityId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each release runs in its own try, so one failing check is logged and the others are still
     * released.
     */
    private void releaseResources(List<SourceEntityCheck> sourceChecks) {
        for (SourceEntityCheck check : sourceChecks) {
            try {
                check.releaseResources();
            } catch (Exception e) {
                log.error(e);
            }
        }
    }
}
