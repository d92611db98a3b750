/*
 * Registers the Broadway actor definitions that Fabric contributes. The base service repository
 * receives the fixed resource names in RESOURCES together with the "actors/" location from path(),
 * so adding an actor means adding its file name here.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.repository.AbstractServiceRepository;

public class FabricActorRepository extends AbstractServiceRepository {


    /**
     * Names of the actor definition files under actors/. resourceList returns this same array, so
     * its order is the order handed to the base repository.
     */
    private static final String[] RESOURCES = new String[]{
            "BatchWait.actor",
            "Email.actor",
            "Graphit.actor",
            "LuFunction.actor",
            "InnerFlowSession.actor",
            "MaskingLuFunction.actor",
            "FabricGet.actor",
            "FabricSet.actor",
            "FabricSetRead.actor",
            "FabricRelease.actor",
            "FabricDelete.actor",
            "SourceDbQuery.actor",
            "PopulationCount.actor",
            "PopulationArgs.actor",
            "RecoveryInfo.actor",
            "LuKeyspace.actor",
            "Ssh.actor",
            "InterfaceListener.actor",
            "BroadwayJob.actor",
            "JobWait.actor",
            "StopJob.actor",
            "SyncDeleteMode.actor",
            "OpenFabricSession.actor",
            "StreamSyncDataConstructor.actor",
            "StreamSyncDataExposer.actor",
            "StreamSyncJsonConvertor.actor",
            "StreamSyncProcessor.actor",
            "StreamSyncProcessorWait.actor",
            "OpenFabricSession.actor",
            "CreateTopic.actor",
            "ListGroups.actor",
            "DeleteTopic.actor",
            "ListTopics.actor",
            "DescribeGroup.actor",
            "AlterTopic.actor",
            "IsTopicExists.actor",
            "DescribeTopic.actor"

    };

    @Override
    protected String path() {
        return "actors/";
    }

    @Override
    protected String[] resourceList() {
        return RESOURCES;
    }
}
