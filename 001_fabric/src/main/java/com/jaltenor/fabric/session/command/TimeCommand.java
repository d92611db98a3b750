/*
 * Reports this node's clock next to the internal database's clock as a single row. The row holds
 * the node time as a Date, epoch millis, time zone, formatted wall time, the database time, the
 * database-minus-node delta in ms and the result of the last cluster check. When the CHECK
 * parameter is nonzero, only an internal user may run it: the node's time is compared with the
 * supplied time and with the database time against a configured threshold, and errors are logged.
 * The cluster comparison is stored in a field, and later calls on this instance return it.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.exceptions.UnauthorizedException;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.internalDb.daoInterface.BaseDao;
import com.jaltenor.internalDb.daoInterface.DaoInterface;
import com.jaltenor.internalDb.daoInterface.DaoPreparedStatement;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

public class TimeCommand extends SimpleFabricCommand<CommandDefinition.TIME> {

    /**
     * Loaded in check through Configurator. TIME_CHECK_THRESHOLD is in milliseconds, defaults to
     * 1000, and applies to both comparisons made there.
     */
    @Settings.section("fabric")
    public static class TimeCheckSettings extends Settings {
        @Settings.description("Threshold used by the time check command" +
                " to report a time discrepancy issue")
        int TIME_CHECK_THRESHOLD = 1000;
    }

    private static final Log log = Log.a(TimeCommand.class);

    private static final String[] COL_NAMES = {"node_utc_time", "time_stamp", "time_zone", "wall_time",
        "internalDb_utc_time", "internalDb_delta_ms", "last_cluster_check"};
    private static final Type[] COL_TYPES = {Date.class, Long.class, String.class, String.class, Date.class, Long.class, String.class};

    /**
     * Empty until the first check on this instance; it is overwritten by every check, whether or
     * not the threshold was exceeded.
     */
    private String lastClusterCheck = "";

    public TimeCommand() {
        super(COL_NAMES, COL_TYPES);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession s, StatementParams<CommandDefinition.TIME> statement) {

        // Node time is read before the database query, so the reported delta also includes the
        // query's latency.
        long now = Time.now();
        Instant dbTime = internalDbTime();

        // CHECK carries the caller's time in epoch milliseconds; 0 means no check is made.
        long check = statement.first().integer(CommandDefinition.TIME.CHECK);
        if (check != 0L) {
            // Any user may read the time because requiredPermissions is empty, but running a check
            // with a nonzero value requires an internal user.
            if (!s.getUser().isInternal())
                throw new UnauthorizedException("only internal user is allowed to perform time check");
            check(now, dbTime.toEpochMilli(), check, s.getRemoteIP());
        }

        // The delta is database minus node, so it is positive when the database is ahead: node
        // 1000, database 1250 gives 250.
        return Collections.singletonList(new Object[]
                {new Date(now), now, Time.LOCAL.toString(), Time.SIMPLE_LOCAL_FORMAT.apply(now),
                        new Date(dbTime.toEpochMilli()), dbTime.toEpochMilli() - now, lastClusterCheck});
    }

    private static Instant internalDbTime() {
        DaoInterface dao = InternalDb.instance.daoInterfaceImpl();
        // The database computes its own current time with dateof(now()) from system.local, so the
        // value reflects the database server's clock.
        DaoPreparedStatement p = dao.prepare(BaseDao.Query.get("internalDbTime", "SELECT dateof(now()) FROM system.local"));
        return dao.executePrepared(p).first().get().getTimeInstant(1);
    }

    private void check(long local, long internalDb, long against, String remoteIP) {
        // The sign is local minus supplied. For example, local 10500 and supplied 9000 give 1500,
        // which is above the default 1000, so an error is logged and lastClusterCheck becomes
        // "1500ms / " followed by the remote IP.
        long d = local - against;
        long checkThreshold = Configurator.load(TimeCheckSettings.class).TIME_CHECK_THRESHOLD;

        lastClusterCheck = d + "ms / " + remoteIP;
        if (Math.abs(d) > checkThreshold)
            log.error("Cluster time check failed {}", lastClusterCheck);

        // This comparison uses local minus database, the opposite sign of the delta column in the
        // result row.
        d = local - internalDb;
        if (Math.abs(d) > checkThreshold)
            log.error("Time out of sync with the internal db {}ms", d);
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }
}
