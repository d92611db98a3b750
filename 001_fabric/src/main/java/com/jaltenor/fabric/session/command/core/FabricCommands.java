/*
 * Registry that maps each parsed command definition class to the command object that executes it.
 * The map is filled once when the class loads, so all sessions and threads share a single instance
 * per command. Callers look up the definition class the parser produced and get back a raw
 * FabricCommand to bind and execute.
 */
package com.jaltenor.fabric.session.command.core;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.session.command.ActivateKeyCommand;
import com.jaltenor.fabric.session.command.BatchInProcessCommand;
import com.jaltenor.fabric.session.command.BatchProcessCommand;
import com.jaltenor.fabric.session.command.BatchProcessDetailsCommand;
import com.jaltenor.fabric.session.command.BatchProcessEditCommand;
import com.jaltenor.fabric.session.command.BatchProcessInfoCommand;
import com.jaltenor.fabric.session.command.BatchProcessListCommand;
import com.jaltenor.fabric.session.command.BatchProcessPauseCommand;
import com.jaltenor.fabric.session.command.BatchProcessRetryCommand;
import com.jaltenor.fabric.session.command.BatchProcessSummaryCommand;
import com.jaltenor.fabric.session.command.BatchProcessUnitCommand;
import com.jaltenor.fabric.session.command.BroadwayCommand;
import com.jaltenor.fabric.session.command.CQLCommand;
import com.jaltenor.fabric.session.command.CancelCommand;
import com.jaltenor.fabric.session.command.CdcRepublishInstanceCommand;
import com.jaltenor.fabric.session.command.CdcRepublishSchemaCommand;
import com.jaltenor.fabric.session.command.ClusterIdInfoCommand;
import com.jaltenor.fabric.session.command.ClusterStatusCommand;
import com.jaltenor.fabric.session.command.DebugCommand;
import com.jaltenor.fabric.session.command.DeleteInstanceCommand;
import com.jaltenor.fabric.session.command.DeleteInstancesIfNotExistCommand;
import com.jaltenor.fabric.session.command.DeployCommand;
import com.jaltenor.fabric.session.command.DeployEnvironmentsCommand;
import com.jaltenor.fabric.session.command.DescribeCommand;
import com.jaltenor.fabric.session.command.DropCommand;
import com.jaltenor.fabric.session.command.HelpCommand;
import com.jaltenor.fabric.session.command.KillCommand;
import com.jaltenor.fabric.session.command.MemoryUsageCommand;
import com.jaltenor.fabric.session.command.MigrateCommand;
import com.jaltenor.fabric.session.command.MigrateDetailsCommand;
import com.jaltenor.fabric.session.command.MigrateInProcessCommand;
import com.jaltenor.fabric.session.command.MigrateListCommand;
import com.jaltenor.fabric.session.command.MigrateResumeCommand;
import com.jaltenor.fabric.session.command.MigrateSummaryCommand;
import com.jaltenor.fabric.session.command.PsCommand;
import com.jaltenor.fabric.session.command.SetCommand;
import com.jaltenor.fabric.session.command.SetGlobalCommand;
import com.jaltenor.fabric.session.command.ShowDeltaCommand;
import com.jaltenor.fabric.session.command.StreamSyncCommand;
import com.jaltenor.fabric.session.command.SyncInstanceCommand;
import com.jaltenor.fabric.session.command.TestConnectionCommand;
import com.jaltenor.fabric.session.command.TimeCommand;
import com.jaltenor.fabric.session.command.TraceCommand;
import com.jaltenor.fabric.session.command.VersionInfoCommand;
import com.jaltenor.fabric.session.command.commonArea.RefBackupCommand;
import com.jaltenor.fabric.session.command.commonArea.RefBackupDeleteCommand;
import com.jaltenor.fabric.session.command.commonArea.RefBackupDownloadCommand;
import com.jaltenor.fabric.session.command.commonArea.RefCancelCommand;
import com.jaltenor.fabric.session.command.commonArea.RefStatusCommand;
import com.jaltenor.fabric.session.command.commonArea.RefSyncCommand;
import com.jaltenor.fabric.session.command.commonArea.RefSyncWaitCommand;
import com.jaltenor.fabric.session.command.job.JobStatusCommand;
import com.jaltenor.fabric.session.command.job.ParserStatusCommand;
import com.jaltenor.fabric.session.command.job.RestartJobCommand;
import com.jaltenor.fabric.session.command.job.RestartParserCommand;
import com.jaltenor.fabric.session.command.job.ResumeJobCommand;
import com.jaltenor.fabric.session.command.job.StartJobCommand;
import com.jaltenor.fabric.session.command.job.StartParserCommand;
import com.jaltenor.fabric.session.command.job.StopJobCommand;
import com.jaltenor.fabric.session.command.job.StopParserCommand;
import com.jaltenor.fabric.session.command.job.UpdateJobCommand;
import com.jaltenor.fabric.session.command.list.ListCommand;
import com.jaltenor.fabric.session.command.mdb.MdbExportCommand;
import com.jaltenor.fabric.session.command.mdb.MdbImportCommand;
import com.jaltenor.fabric.session.command.mdb.MdbSizeCommand;
import com.jaltenor.fabric.session.command.profiler.ProfilerCommand;
import com.jaltenor.fabric.session.command.scope.GetCommand;
import com.jaltenor.fabric.session.command.scope.GetFCommand;
import com.jaltenor.fabric.session.command.scope.ReleaseCommand;
import com.jaltenor.fabric.session.command.search.SearchCommand;
import com.jaltenor.fabric.session.command.security.AlterUserCommand;
import com.jaltenor.fabric.session.command.security.AssignRoleCommand;
import com.jaltenor.fabric.session.command.security.AssignSecurityProfileCommand;
import com.jaltenor.fabric.session.command.security.CheckPermissionsCommand;
import com.jaltenor.fabric.session.command.security.CreateRoleCommand;
import com.jaltenor.fabric.session.command.security.CreateTokenCommand;
import com.jaltenor.fabric.session.command.security.CreateUserCommand;
import com.jaltenor.fabric.session.command.security.GrantCommand;
import com.jaltenor.fabric.session.command.security.RekeyEncryptedCommand;
import com.jaltenor.fabric.session.command.security.RevokeCommand;
import com.jaltenor.fabric.session.command.security.RevokeRoleCommand;
import com.jaltenor.fabric.session.command.security.RevokeSecurityProfileCommand;

import java.util.Map;

/**
 * Holds only static state and a static lookup; nothing here is created per session.
 */
public class FabricCommands {

    /**
     * Arguments alternate between a definition class and the command instance for it. Because each
     * instance is shared by every session and concurrent call, commands should keep per-call data
     * in their parameters and session, not in fields. A new command needs both a definition class
     * and a pair here; a definition that is left out finds no command.
     */
    private static Map<Class<? extends CommandDefinition>, FabricCommand> map =
            Util.map(

                    CommandDefinition.GET.class, new GetCommand(),
                    CommandDefinition.SET.class, new SetCommand(),
                    CommandDefinition.DEPLOY.class, new DeployCommand(),
                    CommandDefinition.TRACE.class, new TraceCommand(),
                    CommandDefinition.HELP.class, new HelpCommand(),

                    //Jobs
                    CommandDefinition.START_JOB.class, new StartJobCommand(),
                    CommandDefinition.STOP_JOB.class, new StopJobCommand(),
                    CommandDefinition.RESTART_JOB.class, new RestartJobCommand(),
                    CommandDefinition.RESUME_JOB.class, new ResumeJobCommand(),
                    CommandDefinition.JOB_STATUS.class, new JobStatusCommand(),
                    CommandDefinition.UPDATE_JOB.class, new UpdateJobCommand(),

                    //Parsers
                    CommandDefinition.START_PARSER.class, new StartParserCommand(),
                    CommandDefinition.STOP_PARSER.class, new StopParserCommand(),
                    CommandDefinition.RESTART_PARSER.class, new RestartParserCommand(),
                    CommandDefinition.PARSER_STATUS.class, new ParserStatusCommand(),

                    CommandDefinition.ACTIVATE_KEY.class, new ActivateKeyCommand(),
                    CommandDefinition.VERSION.class, new VersionInfoCommand(),
                    CommandDefinition.CLUSTER_ID.class, new ClusterIdInfoCommand(),
                    CommandDefinition.LIST.class, new ListCommand(),
                    CommandDefinition.SET_GLOBAL.class, new SetGlobalCommand(),
                    CommandDefinition.DEPLOY_ENVIRONMENTS.class, new DeployEnvironmentsCommand(),
                    CommandDefinition.GRANT.class, new GrantCommand(),
                    CommandDefinition.REVOKE.class, new RevokeCommand(),
                    CommandDefinition.REVOKE_ROLE.class, new RevokeRoleCommand(),
                    CommandDefinition.ASSIGN_ROLE.class, new AssignRoleCommand(),
                    CommandDefinition.ASSIGN_SECURITY_PROFILE.class, new AssignSecurityProfileCommand(),
                    CommandDefinition.REVOKE_SECURITY_PROFILE.class, new RevokeSecurityProfileCommand(),
                    CommandDefinition.CHECK_PERMISSION.class, new CheckPermissionsCommand(),
                    CommandDefinition.CQL.class, new CQLCommand(),
                    CommandDefinition.ALTER_USER.class, new AlterUserCommand(),
                    CommandDefinition.CREATE_USER.class, new CreateUserCommand(),
                    CommandDefinition.CREATE_TOKEN.class, new CreateTokenCommand(),
                    CommandDefinition.CREATE_ROLE.class, new CreateRoleCommand(),
                    CommandDefinition.DELETE_INSTANCES_IF_NOT_EXIST.class, new DeleteInstancesIfNotExistCommand(),
                    CommandDefinition.DELETE_INSTANCE.class, new DeleteInstanceCommand(),
                    CommandDefinition.DROP.class, new DropCommand(),
                    CommandDefinition.MIGRATE.class, new MigrateCommand(),
                    CommandDefinition.MIGRATE_DETAILS.class, new MigrateDetailsCommand(),
                    CommandDefinition.MIGRATE_LIST.class, new MigrateListCommand(),
                    CommandDefinition.MIGRATE_SUMMARY.class, new MigrateSummaryCommand(),
                    CommandDefinition.MIGRATE_RESUME.class, new MigrateResumeCommand(),
                    CommandDefinition.CANCEL.class, new CancelCommand(),
                    CommandDefinition.GETF.class, new GetFCommand(),
                    CommandDefinition.TIME.class, new TimeCommand(),
                    CommandDefinition.MEMORY_USAGE.class, new MemoryUsageCommand(),
                    CommandDefinition.CLUSTER_STATUS.class, new ClusterStatusCommand(),
                    CommandDefinition.REF_SYNC_WAIT.class, new RefSyncWaitCommand(),
                    CommandDefinition.REF_SYNC.class, new RefSyncCommand(),
                    CommandDefinition.REF_BACKUP.class, new RefBackupCommand(),
                    CommandDefinition.REF_BACKUP_DELETE.class, new RefBackupDeleteCommand(),
                    CommandDefinition.REF_BACKUP_DOWNLOAD.class, new RefBackupDownloadCommand(),
                    CommandDefinition.REF_STATUS.class, new RefStatusCommand(),
                    CommandDefinition.MIGRATE_IN_PROCESS.class, new MigrateInProcessCommand(),
                    CommandDefinition.REKEY_ENCRYPTED.class, new RekeyEncryptedCommand(),
                    CommandDefinition.TEST_CONNECTION.class, new TestConnectionCommand(),
                    CommandDefinition.PS.class, new PsCommand(),
                    CommandDefinition.KILL.class, new KillCommand(),
                    CommandDefinition.RELEASE.class, new ReleaseCommand(),
                    CommandDefinition.DESCRIBE.class, new DescribeCommand(),
                    CommandDefinition.BATCH.class, new BatchProcessCommand(),
                    CommandDefinition.BATCH_PROCESS_UNIT.class, new BatchProcessUnitCommand(),
                    CommandDefinition.BATCH_RETRY.class, new BatchProcessRetryCommand(),
                    CommandDefinition.SYNC_INSTANCE.class, new SyncInstanceCommand(),
                    CommandDefinition.BROADWAY.class, new BroadwayCommand(),
                    CommandDefinition.BATCH_DETAILS.class, new BatchProcessDetailsCommand(),
                    CommandDefinition.BATCH_LIST.class, new BatchProcessListCommand(),
                    CommandDefinition.BATCH_SUMMARY.class, new BatchProcessSummaryCommand(),
                    CommandDefinition.BATCH_IN_PROCESS.class, new BatchInProcessCommand(),
                    CommandDefinition.SEARCH.class, new SearchCommand(),
                    CommandDefinition.DEBUG.class, new DebugCommand(),
                    CommandDefinition.CDC_REPUBLISH_INSTANCE.class, new CdcRepublishInstanceCommand(),
                    CommandDefinition.CDC_REPUBLISH_SCHEMA.class, new CdcRepublishSchemaCommand(),
                    CommandDefinition.SHOW_DELTA.class, new ShowDeltaCommand(),
                    CommandDefinition.BATCH_EDIT.class, new BatchProcessEditCommand(),
                    CommandDefinition.BATCH_PAUSE.class, new BatchProcessPauseCommand(),
                    CommandDefinition.BATCH_INFO.class, new BatchProcessInfoCommand(),
                    CommandDefinition.PROFILER.class, new ProfilerCommand(),
                    CommandDefinition.REF_CANCEL.class, new RefCancelCommand(),
                    CommandDefinition.STREAM_SYNC.class, new StreamSyncCommand(),
                    CommandDefinition.MDB_EXPORT.class, new MdbExportCommand(),
                    CommandDefinition.MDB_IMPORT.class, new MdbImportCommand(),
                    CommandDefinition.MDB_SIZE.class, new MdbSizeCommand()
            );


    /**
     * Under the Map contract, this yields null when no command is registered for the class, so
     * callers must handle unknown definitions. Class equality is identity, so a subclass of a
     * registered definition does not match its parent's entry.
     */
    public static FabricCommand get(Class<? extends CommandDefinition> sql) {
        return map.get(sql);
    }
}
