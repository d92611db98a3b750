/*
 * Takes a data-change event and an "lu" value from the input and hands the dispatch of that event
 * to the stream-sync workers of the "mdbFinder" IO session. The connection manager is built from
 * the fabric session on first use and stored on the mdbFinder session, so later calls reuse it.
 * The finder dispatch runs inside the task given to workersManager.dispatch. dispatchDuration is
 * recorded once dispatch returns, and close() closes the connection manager of the session that
 * action last stored.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.streamSync.StreamSynConnectionImpl;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.io.basic.IoJdbc;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.mdbf.api.StreamSyncIoSession;
import com.jaltenor.mdbf.api.SyncStreamWorkers;
import com.jaltenor.mdbf.event.DataChangeEvent;
import com.jaltenor.mdbf.finder.StreamSyncDispatcher;
import com.jaltenor.mdbf.utils.StreamSyncConnectionManager;

public class MdbFinderProcessorActor implements Actor  {

    private static final Log log = Log.a(MdbFinderProcessorActor.class);
    /**
     * Reassigned on every action call and read by close, so close relies on action having run
     * first.
     */
    private StreamSyncIoSession mdbSession;

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        Stats.Duration dispatchDuration = Stats.start();
        DataChangeEvent dcEvent = (DataChangeEvent)input.fields().get("data_change");
        String lu =  (String)input.fields().get("lu");
        mdbSession = (StreamSyncIoSession) context.ioProvider().createSession("mdbFinder").unwrap();
        StreamSyncDispatcher finder = mdbSession.getFinder();
        Session session = ((IoJdbc) context.ioProvider().createSession("fabric").unwrap()).connection().unwrap(Session.class);
        SyncStreamWorkers workersManager = (SyncStreamWorkers) mdbSession.object(null);
        StreamSyncConnectionManager connManager = mdbSession.getConnManager();
        // Only the first call on a session builds and initialises the manager from the fabric
        // connection; later calls find the stored one.
        if (connManager == null) {
            connManager = new StreamSynConnectionImpl();
            connManager.initConnections(session);
            mdbSession.setConnManager(connManager);
        }
        workersManager.dispatch(dcEvent, () -> {
            try {
                Stats.totalDispatchedMessages.hit();
                finder.dispatch(dcEvent, lu, workersManager,mdbSession.getConnManager());
            } catch (Throwable t) {
                // Errors inside the worker task are logged with the event rather than propagated,
                // so one bad event does not surface from the worker.
                log.warn("Exception while dispatching event {}"+ ""+"", dcEvent, t);
            }
        });
        dispatchDuration.done(Stats.dispatchDuration);

    }

    @Override
    public void close() throws Exception {
        Actor.super.close();
        // Closed after the default Actor close, releasing the connections that were opened lazily
        // in action.
        mdbSession.getConnManager().close();
    }
}
