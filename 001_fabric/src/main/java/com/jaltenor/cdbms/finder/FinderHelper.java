package com.jaltenor.cdbms.finder;

import com.jaltenor.cdbms.finder.queues.FinderQueueResult;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.IifProperties;
import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.loader.Loader;
import com.jaltenor.mdbf.event.DataChangeMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Stream;

/**
 * Hooks of a sync into the instance finder.
 */
public final class FinderHelper {
    private static final Log log = Log.a(FinderHelper.class);

    private FinderHelper() {
    }

    /**
     * True when the LU is deployed and uses the instance finder.
     */
    public static boolean usesFinder(String luName) {
        return Fabric.tryGetTypeByName(luName).map((LUType lut) -> lut.iidProp.enabled).orElse(false);
    }

    /**
     * The finder's step after a sync reached a result for the instance (the rows the sync read for the finder
     * are written by its loader); {@code proactive} applies the instance's pending partitioned delta updates
     * (see {@link #applyDelta}).
     */
    public static void handleFinderResults(String luName, String iid, boolean proactive) {
        if (proactive) {
            applyDelta(luName, iid);
        }
    }

    /**
     * Applies the pending partitioned delta updates of the instance, in offset order, to the instance attached
     * in the current session (as statements of the session), then removes them from the delta; does nothing
     * when delta storage is not partitioned, the LU is not proactive, or the current session does not have the
     * instance attached.
     */
    static void applyDelta(String luName, String iid) {
        if (!usesPartitionedDelta(luName)) {
            return;
        }
        FabricSession session = Session.current().filter(FabricSession.class::isInstance).map(FabricSession.class::cast).orElse(null);
        if (session == null || !iid.equals(session.connection().iid(luName))) {
            return;
        }
        long last = -1;
        boolean ownTransaction = false;
        try (Stream<FinderQueueResult> updates = PartitionedDeltaService.getInstance().readAllUpdates(luName, iid, false)) {
            List<FinderQueueResult> pending = updates.toList();
            // Outside a transaction of the caller, the updates are one transaction of their own.
            ownTransaction = !pending.isEmpty() && session.getAutoCommit();
            if (ownTransaction) {
                session.setAutoCommit(false);
            }
            for (FinderQueueResult update : pending) {
                apply(session, update.getTriggeredMessage());
                last = update.getKafkaOffset();
            }
            if (ownTransaction) {
                session.setAutoCommit(true);
            }
        } catch (SQLException e) {
            if (ownTransaction) {
                Util.safeExecution((Util.WrapProcedure) session::rollback);
            }
            throw new IllegalStateException(String.format("Failed to apply the delta of %s.%s: %s", luName, iid, e.getMessage()), e);
        }
        if (last >= 0) {
            PartitionedDeltaService.getInstance().deleteOldUpdates(luName, iid, last);
            log.info("Applied the delta of {}.{} up to offset {}", luName, iid, last);
        }
    }

    /**
     * Runs the statement of a delta update (its fields sql and params) on the instance through the session,
     * so it is a write of the session's transaction (CDC included).
     */
    static void apply(Connection connection, DataChangeMessage update) throws SQLException {
        String sql = (String) update.get(IidFinderApiFields.SQL);
        if (sql == null) {
            throw new SQLException("The delta update has no statement: " + update.toJson());
        }
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            Object params = update.get(IidFinderApiFields.PARAMS);
            if (params instanceof List<?> list) {
                for (int i = 0; i < list.size(); i++) {
                    statement.setObject(i + 1, list.get(i));
                }
            }
            statement.execute();
        }
    }

    /**
     * Cleans up after the sync of the instance, whatever its outcome: the finder loads queued so far are
     * waited for, so none of the sync's is left running, and the instance's pending delta, which a sync that
     * read nothing from the source leaves, is applied (see {@link #applyDelta}), unless the session's sync is
     * OFF or a failed sync of the instance was counted against its delta (a later sync applies it then).
     */
    public static void post(String luName, String iid) {
        Loader.drain();
        FabricSession session = Session.current().filter(FabricSession.class::isInstance).map(FabricSession.class::cast).orElse(null);
        if (session != null && session.syncMode() != SyncMode.OFF && usesPartitionedDelta(luName)
                && PartitionedDeltaService.getInstance().getSyncRetriesNum(luName, iid) == 0) {
            applyDelta(luName, iid);
        }
    }

    /**
     * True when delta storage is partitioned and the LU is a deployed proactive one.
     */
    private static boolean usesPartitionedDelta(String luName) {
        return IifProperties.getInstance().getDeltaStorage() == IifProperties.DeltaType.PARTITIONED
                && Fabric.tryGetTypeByName(luName).map(LUType::getProactiveIndicator).orElse(false);
    }
}
