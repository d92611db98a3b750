/*
 * Runs a remote sync of one LU instance. It asks a random node in the requested data center for
 * that instance's version and action with a `get` command. It then polls the local session until
 * its attached copy reaches that version. The local version read before the call picks ADD or
 * UPDATE. That answer becomes SKIP when the remote side is not newer, or DELTA_SKIP when the
 * remote action says so. A trace keyed on the request key spans the whole call and is closed in
 * `finally`.
 */
package com.jaltenor.fabric.session.sync.remote;

import com.jaltenor.cdbms.DriverProperties;
import com.jaltenor.cdbms.NodesDistributor;
import com.jaltenor.cdbms.dao.LuInstanceDao;
import com.jaltenor.cdbms.shared.trace.Operation;
import com.jaltenor.cdbms.shared.trace.Trace;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.fabricdb.cache.MdbCache;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.common.FabricSessionException;
import com.jaltenor.fabric.session.sync.SyncExecutor;
import com.jaltenor.fabric.session.sync.SyncResponse;

public class RemoteSyncHandler implements SyncExecutor<RemoteSyncRequest> {

    @Override
    public SyncResponse execute(RemoteSyncRequest request) {

        if (DriverProperties.getInstance().DISTRIBUTE_LOCAL_DC_ONLY) {
            throw new FabricSessionException("Remote GET is not supported in \"distribute local db only\" mode");
        }

        Trace trace = Operation.scopeCommand.trace(request.key()).start();

        FabricSession session = request.session();

        String luName = request.luName();

        final long initialVersion = LuInstanceDao.instance.getInstanceVersion(luName, request.iid());

        // A local version of 0 or below gives ADD, and 5 gives UPDATE; both can still be replaced
        // by SKIP or DELTA_SKIP below.
        SyncResponse response = initialVersion > 0 ? SyncResponse.UPDATE : SyncResponse.ADD;

        try (
                NodesDistributor distributor = new NodesDistributor(session, null)
        ) {
            // Single quotes are doubled so a name can't end the quoted literal early, e.g. iid a'b
            // is sent as 'a''b'.
            String q = "get '" + luName.replace("'", "''") + "'.'" + request.iid().replace("'", "''") + "'";
            Object[] objects = distributor
                    .executeOnceOnRandomNode(q, request.dcName(), trace)
                    .getResultMessage().first();

            // The first result row carries the remote version at index 2 and the action name at
            // index 3; a wrong type fails the cast and is wrapped by the catch below.
            long expectedVersion = (Long) objects[2];
            String action = (String) objects[3];
            boolean versionChanged = initialVersion < expectedVersion;

            // DELTA_SKIP still waits for a newer remote version, but it is returned in place of
            // ADD or UPDATE.
            if (action.equals(SyncResponse.DELTA_SKIP.name())) {
                if (versionChanged) {
                    waitForIt(session, luName, request.iid(), initialVersion, expectedVersion);
                }
                return SyncResponse.DELTA_SKIP;
            }

            if (versionChanged) {
                waitForIt(session, luName, request.iid(), initialVersion, expectedVersion);
            } else {
                response = SyncResponse.SKIP;
            }

            return response;
        } catch (Exception e) {
            // Every failure, including a timeout or interrupt from waitForIt, is rethrown with
            // this prefix and the cause attached.
            throw new FabricSessionException(String.format("Failed at remote sync. %s", e.getMessage()), e);
        } finally {
            trace.done();
        }
    }

    /**
     * Re-attaches the instance in LATEST mode every 10 ms and rereads its version until it reaches
     * expectedVersion or the configured timeout passes; with a timeout of 0 the loop never runs
     * and it throws unless the version is already high enough.
     */
    private void waitForIt(FabricSession session, String luName, String iid, long initialVersion, long expectedVersion) throws InterruptedException {
        long version = initialVersion;
        long timeoutMs = Fabric.config().REMOTE_SYNC_TIMEOUT_MS;
        long start = Time.now();
        // Poll until the local instance reaches the remote version or the timeout expires
        while ((Time.now() - start) < timeoutMs  && version < expectedVersion) {
                Thread.sleep(10);
                session.connection().attach(luName, iid, MdbCache.Mode.LATEST, !session.getAutoCommit());
                version = session.connection().version(luName);
        }
        if (version < expectedVersion) {
            throw new FabricSessionException("failed to get updated version.");
        }
    }
}
