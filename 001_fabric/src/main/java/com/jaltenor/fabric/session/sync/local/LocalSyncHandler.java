/*
 * Runs one local sync request. It builds SyncExecutionOptions from the request's fields and checks
 * reference-sync readiness unless the session scope says to skip that check. It then sends
 * reference LU types to SyncCommonAreaExecution and all other types to either SyncProtection or
 * SyncExecution.run. Checked failures from the chosen path are wrapped by
 * FabricSessionException.wrap.
 */
package com.jaltenor.fabric.session.sync.local;

import com.jaltenor.cdbms.commonArea.RefSyncSessionState;
import com.jaltenor.cdbms.commonArea.VerifyRefSync;
import com.jaltenor.cdbms.execution.SyncExecutionOptions;
import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.common.FabricSessionException;
import com.jaltenor.fabric.session.sync.SyncExecutor;
import com.jaltenor.fabric.session.sync.SyncResponse;

public class LocalSyncHandler implements SyncExecutor<LocalSyncRequest> {

    private final static SyncProtection.Config config = Configurator.load(SyncProtection.Config.class);

    @Override
    public SyncResponse execute(LocalSyncRequest syncRequest) {
        var session = syncRequest.session();
        var syncOpt = SyncExecutionOptions.builder(session, syncRequest.luType())
                .syncMode(SyncMode.valueOf(syncRequest.mode().name()))
                .iid(syncRequest.iid())
                .setTimeout(syncRequest.timeout())
                .setUsername(syncRequest.user())
                .build();


        // The readiness check runs unless the SKIP_VERIFY_REF_SYNC flag is set in the session
        // scope. It builds its state from the REF_SYNC_STATE map of Long values held in that same
        // scope.
        if (!session.scope().bool(Options.SKIP_VERIFY_REF_SYNC.name()))
            new VerifyRefSync(session.connection(),
                    new RefSyncSessionState(session.scope().map(Options.REF_SYNC_STATE.name(), Long.class)))
                    .verifyLuTypeReadyForSync(syncRequest.luType().luName);


        if (syncRequest.luType().isRef()) {
            // For reference types the iid is passed as the table name. SyncCommonAreaExecution
            // then keeps only the populations whose schemaAndTableName equals this iid, ignoring
            // case.
            return FabricSessionException.wrap(() -> new SyncCommonAreaExecution(syncOpt.iid()).execute(syncOpt));
        } else {
            // A SYNC_PROTECTION value of -1 bypasses protection, while 0 or more routes through
            // SyncProtection unless the session has disabled it. The cast assumes the session is a
            // FabricSession.
            return FabricSessionException.wrap(()->
                    config.SYNC_PROTECTION >= 0 && !((FabricSession) session).syncProtectionDisabled() ?
                SyncProtection.syncExecution(syncOpt) : SyncExecution.run(syncOpt)
            );
        }
    }
}
