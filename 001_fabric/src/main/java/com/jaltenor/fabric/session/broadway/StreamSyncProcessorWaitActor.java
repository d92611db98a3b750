/*
 * Waits for event dispatches on the stream-sync workers of the "mdbFinder" session, which are
 * obtained the same way as in MdbFinderProcessorActor. It does this by calling dispatchJoin with
 * the finder's abort check.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.mdbf.api.StreamSyncIoSession;
import com.jaltenor.mdbf.api.SyncStreamWorkers;
import com.jaltenor.mdbf.finder.StreamSyncDispatcher;

public class StreamSyncProcessorWaitActor implements Actor  {

    private static final Log log = Log.a(StreamSyncProcessorWaitActor.class);

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        StreamSyncIoSession mdbSession = (StreamSyncIoSession) context.ioProvider().createSession("mdbFinder").unwrap();
        SyncStreamWorkers workersManager = (SyncStreamWorkers) mdbSession.object(null);
        StreamSyncDispatcher finder = mdbSession.getFinder();
        // The abort check is passed as a method reference, so dispatchJoin evaluates it itself
        // rather than getting a value fixed now.
        workersManager.dispatchJoin(finder::isAborted);
    }
}
