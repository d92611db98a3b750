/*
 * Reacts to change messages carrying an LU name, instance id and timestamp by issuing a Fabric GET
 * for that instance. handleMsg waits until the message is at least DELTA_JOB_DELAY_TIME old. It
 * skips the message if the shared iidsCache shows the id was handled shortly before, and otherwise
 * calls handleNewIID. handleNewIID checks the id with a Cassandra query, runs GET on FabricDB and
 * records the handling time in the cache.
 */
package com.jaltenor.fabric.session.broadway;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.shared.Db;
import com.jaltenor.cdbms.shared.user.UserCode;

import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class MdbFinderKafkaDeltaActor implements Actor {

    /**
     * Bounded by the LU global DELTA_JOB_MAX_CACHE_SIZE, read once at class initialisation. The
     * loader is never reached, because entries are only read with getIfPresent and written with
     * put.
     */
    static final LoadingCache<String, IidTimeStamp> iidsCache = CacheBuilder.newBuilder()
            .maximumSize(Integer.parseInt(UserCode.getLuType().ludbGlobals.get("DELTA_JOB_MAX_CACHE_SIZE")))
            .build(new CacheLoader<String, IidTimeStamp>() {
                @Override
                public IidTimeStamp load(String iid) {
                    return null;
                }
            });

    static final String queryTmpl = "select iid from %s.%s where iid=? limit 1";


    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        String luName = (String)input.fields().get("lu_name");
        // Unboxing throws NullPointerException when timestamp is missing.
        long ts = (Long)input.fields().get("timestamp");
        String iid = (String)input.fields().get("iid");

        handleMsg(luName, iid, ts);

    }


    private static void handleMsg(String luName, String iid, long timestamp) throws InterruptedException, SQLException {
        IidTimeStamp prevIidTs = iidsCache.getIfPresent(iid);
        IidTimeStamp currIidTs = new IidTimeStamp(iid, timestamp);


        try {
            long elapsed = System.currentTimeMillis() - timestamp;
            int delay = Integer.parseInt(UserCode.getLuType().ludbGlobals.get("DELTA_JOB_DELAY_TIME"));
            // Example: a delay of 5000 and a message 2000 ms old give a sleep of 3000 ms.
            if (elapsed < delay) {
                Thread.sleep(delay - elapsed);
            }
            if (prevIidTs != null) {
                // A repeat is handled only when it is newer than the stored time plus
                // DELTA_JOB_PREV_MESSAGE_DIFF_EPSILON_MS. With stored 1000 and epsilon 500, a
                // timestamp of 1400 is skipped and 1600 is handled.
                if (prevIidTs.ts + Integer.parseInt(UserCode.getLuType().ludbGlobals.get("DELTA_JOB_PREV_MESSAGE_DIFF_EPSILON_MS")) < currIidTs.ts) {
                    handleNewIID(luName, currIidTs);
                }
            } else {
                handleNewIID(luName, currIidTs);
            }
        } catch (SQLException ex) {
            // SQL failures are logged and the message dropped; InterruptedException still
            // propagates.
            UserCode.log.error(String.format("Failed to handle %s.%s",   luName, iid), ex );
        }

    }

    private static void handleNewIID(String luName, IidTimeStamp currIidTs) throws SQLException, InterruptedException {
        // Taken before the query and the sleeps, so the cached time is when handling began, not
        // the message timestamp.
        long currentTimeMillis = System.currentTimeMillis();
        String mdbSchema = null;
        String deltaTableName = null;
        String query = String.format(queryTmpl, mdbSchema, deltaTableName);

        try ( Db.Rows rs = UserCode.db("dbCassandra").fetch(query, currIidTs.iid)) {
            // GET runs only when the query returns a non-null first value, and only after sleeping
            // IID_GET_DELAY ms.
            if (rs.firstValue() != null) {
                Thread.sleep(Long.parseLong(UserCode.getLuType().ludbGlobals.get("IID_GET_DELAY")));
                Db fabric = UserCode.db("FabricDB");
                try {
                    fabric.execute("GET ?.?", luName, currIidTs.iid);
                } catch (Exception e) {
                    throw e;
                }
            }
        }

        // Reached whether or not the id was found, but skipped when the query or GET throws, so a
        // failed id is handled again on its next message.
        iidsCache.put(currIidTs.iid, new IidTimeStamp(currIidTs.iid, currentTimeMillis));
    }


    /**
     * Pairs an id with a millisecond time; ts is boxed and gets unboxed for the comparison.
     */
    private static class IidTimeStamp {
        String iid;
        Long   ts;
        IidTimeStamp(String iid, Long ts) {
            this.iid = iid;
            this.ts = ts;
        }
    }


    /**
     * Records a failed id in the LU keyspace's get_jobs_failed_iids table with the current time,
     * the exception message and the full stack trace.
     */
    private static void logFailedIID(String iid, SQLException ex) throws SQLException {
        UserCode.db("dbCassandra").execute("Insert into " +
                                UserCode.getLuType().getKeyspaceName() +
                                ".get_jobs_failed_iids (" +
                                "iid, " +
                                "failed_time, " +
                                "failure_reason, " +
                                "full_error_msg" +
                                ") values (?,?,?,?)", iid,
                new Timestamp(System.currentTimeMillis()),
                ex.getMessage(),
                ExceptionUtils.getStackTrace(ex));
    }

}
