/*
 * Deletes stored reference backups and returns a Deleted or not-found status per schema. The
 * schemas are the requested ones, or every schema listed in backup storage when none or the all
 * marker is given. A storage object on the default commons backup storage stays open for the
 * duration of the call, and each schema is erased in turn.
 */
package com.jaltenor.fabric.session.command.commonArea;

import com.jaltenor.cdbms.commonArea.jobs.CommonTableUtils;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.fabricdb.FabricDBConfig;
import com.jaltenor.fabric.fabricdb.storage.Storage;
import com.jaltenor.fabric.fabricdb.storage.StorageUtil;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RefBackupDeleteCommand extends SimpleFabricCommand<CommandDefinition.REF_BACKUP_DELETE> {

    private static final String[] columnsNames = new String[]{
            "Schema",
            "Status",
    };
    private static final Type[] columnsTypes = new Type[]{
            String.class,
            String.class,
    };

    public RefBackupDeleteCommand() {
        super(columnsNames, columnsTypes);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.REF_BACKUP_DELETE> statementParams) throws Exception {
        Fabric.assertNotFdbOne();

        StatementParamsFrame<CommandDefinition.REF_BACKUP_DELETE> map = statementParams.first();

        List<String> schemas = map.listOfStrings(CommandDefinition.REF_BACKUP_DELETE.SCHEMAS);

        // Fails fast when backup storage is set to "none", before any storage is opened.
        if (Configurator.load(FabricDBConfig.class).commonsBackupStorage().equalsIgnoreCase("none")) {
            throw new SQLException("Backup storage is 'none'");
        }

        List<Object[]> results = new ArrayList<>(schemas.size());

        try(Storage storage = StorageUtil.createStorage("k2_ref",
                Configurator.load(FabricDBConfig.class).COMMONS_BACKUP_DEFAULT_STORAGE)) {

            // The list comes from the storage, not from the reference LU, so backups of schemas
            // the LU no longer defines can still be removed.
            if(Util.isEmpty(schemas) || CommonTableUtils.isAll(schemas)) {
                schemas = RefBackupDownloadCommand.getAllSchemas(storage);
            }

            // Names are processed as given, without removing duplicates.
            for (String s : schemas) {
                try {
                    boolean res = storage.erase(s);
                    // erase returning false means nothing was stored for the schema, which is
                    // reported as a status rather than as an error.
                    results.add(new Object[]{s, res ? "Deleted" : "No backup was found"});
                } catch (Exception ex) {
                    // With one schema the exception propagates, so the caller sees the failure
                    // directly; with several it becomes that schema's status and the loop
                    // continues.
                    if(schemas.size() <= 1) {
                        throw ex;
                    } else {
                        results.add(new Object[]{s, ex});
                    }
                }
            }
        }

        return results;
    }

}
