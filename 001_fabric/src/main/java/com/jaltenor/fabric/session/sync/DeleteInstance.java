/*
 * Deletes one LU instance for a session and propagates the deletion. delete checks the LU type and
 * DELETE_INSTANCE permission, then erases the instance through the connection. Only a successful
 * erase notifies the iid finder, sends a CDC delete-tables message and fires
 * DeleteInstanceSucceeded. If nothing was erased but delta storage is partitioned and the
 * session's LOCAL option is set, pending partitioned delta updates for the instance are still
 * cleared. Finder failures are logged and swallowed, while CDC failures roll back the updater and
 * propagate.
 */
package com.jaltenor.fabric.session.sync;

import com.jaltenor.cdbms.NodeDistributorParams;
import com.jaltenor.cdbms.NodesDistributor;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.events.EventType;
import com.jaltenor.cdbms.finder.FinderDeleteUtil;
import com.jaltenor.cdbms.finder.FinderHelper;
import com.jaltenor.cdbms.finder.IidRangeAssignor;
import com.jaltenor.cdbms.finder.PartitionedDeltaService;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.IifProperties;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.cdbms.shared.trace.Trace;
import com.jaltenor.cdbms.utils.LuTypeUtils;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.cdc.CdcUpdater;
import com.jaltenor.fabric.cdc.msgs.CdcDeleteTables;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.events.EventDataContext;
import com.jaltenor.fabric.events.Events;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.security.PermissionVerifier;

public class DeleteInstance {
    private static final Log log = Log.a(DeleteInstance.class);

    private DeleteInstance() {
    }

    /**
     * Returns whether the connection erased the instance; isPartial only changes how the iid
     * finder is notified.
     */
    public static boolean delete(FabricSession session, String luName, String iid, boolean isPartial) {
        session.validateLuType(luName);
        PermissionVerifier.verifyUserPermissions(session, PermissionActions.DELETE_INSTANCE, luName, iid);
        boolean deleted = session.connection().erase(luName, iid);
        if (deleted) {
            notifyIid(luName, iid, session, isPartial);
            cdcDelete(luName, iid, session);
            Events.fire(EventType.DeleteInstanceSucceeded, new EventDataContext(luName, iid));
        } else if (IifProperties.getInstance().getDeltaStorage().equals(IifProperties.DeltaType.PARTITIONED) && session.scope().bool(Options.LOCAL.name())) {
            localPartitionedDeltaDelete(luName, iid);
        }
        return deleted;
    }
    public static boolean partialDelete(FabricSession session, String luName, String iid) {
        return delete(session, luName, iid, true);
    }
    /**
     * Clears delta updates only for proactive LU types; any failure is logged, not thrown.
     */
    private static void localPartitionedDeltaDelete(String luName, String iid) {
        try {
            LUType luType = Fabric.getTypeByName(luName);
            if (luType != null && luType.getProactiveIndicator()){
                PartitionedDeltaService.getInstance().deleteAllIidUpdates(luName, iid);
            }
        } catch (Exception e) {
            log.warn("delete instance failed notifying iid finder. instance will be deleted anyway", e);
        }
    }

    private static void cdcDelete(String luName, String iid, FabricSession session) {
        // For CDC LUs, a message listing every LUDB object of the LU type is sent and committed at
        // once; on failure the updater is rolled back and the exception rethrown.
        if (LuTypeUtils.isCdcLu(luName)) {
            CdcUpdater updater = CdcUpdater.instance(session, luName);
            try {
                updater.send(CdcUpdater.builder().lu(luName).iid(iid)
                        .message(new CdcDeleteTables(Fabric.getTypeByName(luName).ludbObjects.keySet())).build());
                updater.commit();
            } catch (Exception e){
                Util.safeExecution(updater::rollback);
                throw e;
            }
        }
    }

    /**
     * notify to iid finder that the instance deleted
     **/
    private static void notifyIid(String luName, String iid, FabricSession session, boolean isPartial) {
        try {
            // Finder notification is skipped entirely when Utils.isFdbOne is set.
            if (!Utils.isFdbOne){
                LUType luType = Fabric.getTypeByName(luName);
                boolean shouldDelete = luType.getProactiveIndicator() || IifProperties.getInstance().isAllowAsyncSOR();
                if (luType != null && shouldDelete) {
                    // A full delete removes the instance from the finder and, with partitioned
                    // delta storage, clears its delta updates locally when this node's GUID is the
                    // iid owner, or otherwise through a remote command.
                    if (!isPartial) {
                        FinderDeleteUtil.deleteInstance(luName, iid);
                        if (IifProperties.getInstance().getDeltaStorage().equals(IifProperties.DeltaType.PARTITIONED)) {
                            String owner = IidRangeAssignor.getInstance().getIidOwner(luName, iid);
                            if (FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).getGUID().equals(owner)) {
                                PartitionedDeltaService.getInstance().deleteAllIidUpdates(luName, iid);
                            } else {
                                executeRemote(luName, iid, owner, session);
                            }
                        }
                    } else {
                        // A partial delete goes through FinderHelper instead, with shouldDelete,
                        // which is true on this path.
                        FinderHelper.handleFinderResults(luName, iid, shouldDelete);
                    }
                }
            }
        } catch (Exception e) {
            log.warn("delete instance failed notifying iid finder. instance will be deleted anyway", e);
        }
    }

    private static void executeRemote(String lu, String iid, String owner, FabricSession session) {
        // For example, lu "Customer" and iid "17" give "DELETE INSTANCE 'Customer'.'17'".
        String cmd = "DELETE INSTANCE '" + lu.replace("'", "''") + "'.'" + iid.replace("'", "''") + "'";
        // The distributor is closed by try-with-resources after the command has been dispatched
        // once, with the owner GUID passed along.
        try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(true))) {
            distributor.executeOnceOnRandomNode(cmd, owner, Trace.EMPTY);
        }
    }
}
