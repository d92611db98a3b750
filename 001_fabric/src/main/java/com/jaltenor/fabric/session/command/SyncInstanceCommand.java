/*
 * Attaches one instance of the named LU to the session through session.attach and reports the
 * outcome as a one-row table. The attach is timed, and a stats counter named after the response
 * text (or after FAILED, when attach throws) records the elapsed time. The result has one Integer
 * column per known outcome: the column for the actual response is 1 and the others are 0. The
 * worker thread is renamed for the length of the call and its name is restored in the finally
 * block, whether the call returns or throws.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.sync.SyncResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

public class SyncInstanceCommand extends SimpleFabricCommand<CommandDefinition.SYNC_INSTANCE> {

    /**
     * Format for the stats counter key: a response whose text is X is counted under
     * "migrateXCounter".
     */
    private static String MIGRATE_STATS_KEY_FORMAT = "migrate%sCounter";
    private static final Stats jmxStats = Stats.customStats;

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.SYNC_INSTANCE> statementParams) throws Exception {
        String currThreadName = Thread.currentThread().getName();
        try {
            StatementParamsFrame<CommandDefinition.SYNC_INSTANCE> stmt = statementParams.first();
            String luName = stmt.string(CommandDefinition.SYNC_INSTANCE.LU_NAME);
            String entityId = stmt.string(CommandDefinition.SYNC_INSTANCE.INSTANCE_ID);
            // The new name carries the LU name, instance id and thread id, so logs and thread
            // dumps taken during the attach show which instance is being synced; the finally block
            // at the end puts the old name back.
            Thread.currentThread().setName(String.format("SyncInstance:%s.%s_tid:%s", luName, entityId, Thread.currentThread().threadId()));
            SyncResponse response;
            // Started just before attach, so the time recorded covers only the attach, in both the
            // success path and the failure path.
            LongSupplier timer = Time.stopWatch();
            try {
                response = session.attach(luName, entityId);
                jmxStats.hit(String.format(MIGRATE_STATS_KEY_FORMAT, response.text()), timer.getAsLong());
            } catch (Exception ex) {
                // A failure is still counted, with its elapsed time, before the exception is
                // rethrown to the caller.
                jmxStats.hit(String.format(MIGRATE_STATS_KEY_FORMAT, SyncResponse.FAILED.text()), timer.getAsLong());
                // If Util.unwrapCause finds an InterruptedException in the exception, the
                // interrupt flag is set again, so code further up the thread still sees the
                // interruption.
                if (Util.unwrapCause(ex, InterruptedException.class) != null) {
                    Thread.currentThread().interrupt();
                }
                throw ex;
            }
            // migrate results
            Map<String, Integer> syncResult = Util.map(
                SyncResponse.ADD.text(), 0,
                SyncResponse.UPDATE.text(), 0,
                SyncResponse.SKIP.text(), 0
            );

            // Overwrites the matching zero with 1. If the response text is not one of the three
            // keys, put adds a fourth entry, and the result then has four columns.
            syncResult.put(response.text(), 1);

            // Column order follows the map's key iteration order; names, values and types are
            // filled in the same loop, so index i matches across all three.
            String[] cols = syncResult.keySet().toArray(new String[0]);
            Type[] types = new Type[cols.length];
            List<Integer> vals = new ArrayList<>(cols.length);

            for (int i = 0; i < cols.length; i++) {
                vals.add(syncResult.get(cols[i]));
                types[i] = Integer.class;
            }

            List<Object[]> data = new LinkedList<>();
            // The table always has exactly one data row.
            data.add(vals.toArray());

            return FabricResult.simple(cols, types, data);
        } finally {
            Thread.currentThread().setName(currThreadName);
        }
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }

}
