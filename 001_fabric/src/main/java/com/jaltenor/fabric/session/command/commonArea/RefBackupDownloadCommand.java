/*
 * Copies stored reference backups of the chosen schemas into a local directory and reports each
 * schema's backup date, schema hash and status. The destination is checked before storage is
 * opened. Schemas default to everything listed in storage, duplicates ignoring case are removed,
 * and each download goes through RefRestoreModule.download. getAllSchemas is also used by the
 * delete command for the same listing.
 */
package com.jaltenor.fabric.session.command.commonArea;

import com.jaltenor.cdbms.commonArea.jobs.CommonTableUtils;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.fabricdb.FabricDBConfig;
import com.jaltenor.fabric.fabricdb.RefRestoreModule;
import com.jaltenor.fabric.fabricdb.storage.Storage;
import com.jaltenor.fabric.fabricdb.storage.StorageUtil;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public class RefBackupDownloadCommand extends SimpleFabricCommand<CommandDefinition.REF_BACKUP_DOWNLOAD> {

    private static final String[] columnsNames = new String[]{
            "Schema",
            "Backup date",
            "Schema hash",
            "Status",
    };
    private static final Type[] columnsTypes = new Type[]{
            String.class,
            Date.class,
            Integer.class,
            String.class,
    };

    public RefBackupDownloadCommand() {
        super(columnsNames, columnsTypes);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.REF_BACKUP_DOWNLOAD> statementParams) throws Exception {
        Fabric.assertNotFdbOne();

        StatementParamsFrame<CommandDefinition.REF_BACKUP_DOWNLOAD> map = statementParams.first();

        List<String> schemas = map.listOfStrings(CommandDefinition.REF_BACKUP_DOWNLOAD.SCHEMAS);
        String destination = map.string(CommandDefinition.REF_BACKUP_DOWNLOAD.DESTINATION);

        if (Configurator.load(FabricDBConfig.class).commonsBackupStorage().equalsIgnoreCase("none")) {
            throw new SQLException("Backup storage is 'none'");
        }

        // Validated before the storage is opened, so a bad path fails without touching backup
        // storage.
        validateDestination(destination);

        List<Object[]> results = new ArrayList<>(schemas.size());

        try(Storage storage = StorageUtil.createStorage("k2_ref",
                Configurator.load(FabricDBConfig.class).COMMONS_BACKUP_DEFAULT_STORAGE, true)) {

            if(Util.isEmpty(schemas) || CommonTableUtils.isAll(schemas)) {
                schemas = getAllSchemas(storage);
            }

            // Removes duplicates ignoring case and keeps the first spelling seen, so "Sales" and
            // "sales" download once; schemas are processed in alphabetical order, ignoring case.
            Set<String> uniqueSchemas = new TreeSet<>(String::compareToIgnoreCase);
            uniqueSchemas.addAll(schemas);

            for (String s : uniqueSchemas) {
                try {
                    RefRestoreModule.DownloadMetadata md = RefRestoreModule.download(s, destination, storage);
                    results.add(new Object[]{s, md.backupDate, md.schemaHash, "Success"});
                } catch (Exception ex) {
                    // A lone schema rethrows its failure. With several, the row gets a null date,
                    // hash 0 and the exception as status, and the remaining schemas still
                    // download.
                    if(uniqueSchemas.size() <= 1) {
                        throw ex;
                    } else {
                        results.add(new Object[]{s, null, 0, ex});
                    }
                }
            }
        }

        return results;
    }

    /**
     * Collects the instance names and closes the stream through try-with-resources; the list from
     * Stream.toList is unmodifiable.
     */
    public static List<String> getAllSchemas(Storage store) {
        try(Stream<String> listStream = store.listInstances()) {
            return listStream.toList();
        }
    }

    /**
     * Throws IllegalArgumentException when the path is null or empty, does not exist, or is not a
     * directory; write permission is not checked.
     */
    private void validateDestination(String destination) {
        if(Util.isEmpty(destination)) {
            throw new IllegalArgumentException("Destination is mandatory");
        } else {
            File d = new File(destination);
            if(!d.exists()) {
                throw new IllegalArgumentException("Destination path does not exists");
            }
            if(!d.isDirectory()) {
                throw new IllegalArgumentException("The specified destination is not a directory");
            }
        }
    }
}
