/*
 * Deploys CDC schema information for a logical unit. It builds full schema messages, or schema
 * change messages derived from a change extractor, with one message per CDC type. These go through
 * a CdcUpdater transaction that is committed after all types are sent and rolled back when a send
 * fails. It also picks the tables whose data must be republished and starts an async batch job for
 * them. That job reads the table list from the session scope.
 */
package com.jaltenor.fabric.cdc;

import com.jaltenor.cdbms.lut.CdcColumn;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbColumn;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.cdbms.utils.lutype.CdcChangesExtractor;
import com.jaltenor.cdbms.utils.lutype.CdcChangesExtractor.CdcColumnChange;
import com.jaltenor.cdbms.utils.lutype.CdcChangesExtractor.CdcTableChange;
import com.jaltenor.cdbms.utils.lutype.CdcChangesExtractor.ChangeType;
import com.jaltenor.fabric.cdc.msgs.CdcColumnUpdate;
import com.jaltenor.fabric.cdc.msgs.CdcSchema;
import com.jaltenor.fabric.cdc.msgs.CdcSchemaUpdate;
import com.jaltenor.fabric.cdc.msgs.CdcTable;
import com.jaltenor.fabric.cdc.msgs.CdcTableUpdate;
import com.jaltenor.fabric.cdc.msgs.CdcUpdateType;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.sql.SchemaMetadata;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CdcDeploy {

    private CdcDeploy() {
    }

    /**
     * Both placeholders receive the LU name: the batch target and the prefix of the republish
     * command.
     */
    private static final String CDC_REPUBLISH_JOB_CMD_TEMPLATE =
            "BATCH %s from fabric fabric_command=\"cdc_republish_instance %s.?\" with async=true;";

    /**
     * Sends the CDC schema of the LU for each of the given CDC types.
     * @param lut {@link LUType}
     * @param session {@link FabricSession}
     * @param cdcTypes Cdc (data change) types of data slices.
     * @param republish If republish is needed
     */
    public static void sendNewCdcSchema(final LUType lut, final FabricSession session, final Set<String> cdcTypes, final boolean republish) {
        // Defaults the table set to every CDC table that the schema metadata lists for this LU.
        sendNewCdcSchema(lut, session, cdcTypes, SchemaMetadata.instance().getCdcTables(lut.luName), republish);
    }

    public static void sendNewCdcSchema(final LUType lut, final FabricSession session, final Set<String> cdcTypes, final Set<String> cdcTables, final boolean republish) {
        // With no CDC types, no updater is created and nothing is sent or committed.
        if (!Util.isEmpty(cdcTypes)) {
            final CdcUpdater fcu = CdcUpdater.instance(session, lut.luName);
            try {
                sendNewCdcSchema(fcu, lut, cdcTypes, cdcTables, republish);
                fcu.commit();
            } catch (Exception e) {
                // The rollback runs through Util.safeExecution, and the original exception is then
                // rethrown to the caller.
                Util.safeExecution((Util.WrapProcedure) fcu::rollback);
                throw e;
            }
        }
    }

    /**
     * Sends but does not commit; the caller owns the transaction boundary.
     */
    public static void sendNewCdcSchema(final CdcUpdater updater, final LUType lut, final Set<String> cdcTypes, final Set<String> cdcTables, final boolean republish) {
        cdcTypes.forEach(type -> {
            final CdcSchema schemaDef = cdcSchema(lut, type, cdcTables);
            // Each message names its single type explicitly, so build() does not fill the types in
            // from metadata.
            updater.send(CdcUpdater.builder()
                    .lu(lut.luName)
                    .message(schemaDef, republish)
                    .cdcTypes(Collections.singleton(type)).build());
        });
    }

    /**
     * Sends changes in the CDC schema of the LU for each of its CDC types.
     * @param session {@link FabricSession}
     * @param cdcChanges The changes depicted in a {@link CdcChangesExtractor} instance.
     * @param lut {@link LUType}
     */
    public static void sendCdcSchemaChanges(final FabricSession session, final CdcChangesExtractor cdcChanges, final LUType lut) {
        // Here the types come from the schema metadata rather than from the caller.
        Set<String> types = SchemaMetadata.instance().cdcTypes(lut.luName);
        if (!Util.isEmpty(types)) {
            final CdcUpdater fcu = CdcUpdater.instance(session, lut.luName);
            types.forEach(type -> {
                CdcSchemaUpdate schemaUpdate = CdcDeploy.cdcSchemaUpdate(lut , cdcChanges, type);
                // A null update means this type has no table changes, so no message is sent for
                // it.
                if (schemaUpdate != null) {
                    try {
                        fcu.send(CdcUpdater.builder()
                                .lu(lut.luName)
                                .cdcTypes(Collections.singleton(type))
                                .message(schemaUpdate)
                                .build());
                    } catch (Exception exc) {
                        // The rethrow leaves the forEach, so the commit below is never reached
                        // after a failure.
                        Util.safeExecution((Util.WrapProcedure) fcu::rollback);
                        throw exc;
                    }
                }
            });
            // One commit covers the messages for every type.
            fcu.commit();
        }
    }

    public static void startCdcRepublishJob(FabricSession session, LUType lut, List<String> tablesToRepublish) throws SQLException {
        // The table list reaches the job through the session scope as a comma-joined string, e.g.
        // [A, B] becomes "A,B".
        session.scope().put("cdc_republish_instance_tables", String.join(",", tablesToRepublish));
        final String cdcRepublishJobCommand =
                String.format(CDC_REPUBLISH_JOB_CMD_TEMPLATE, lut.luName, lut.luName);
        // try-with-resources closes the statement even when execute throws.
        try (Statement prep = session.createStatement()) {
            prep.execute(cdcRepublishJobCommand);
        }
    }

    /**
     * Collects tables marked UPDATED where an ADDED column's name already appears among that
     * table's columns in the old LU type. A table changed under several CDC types is checked and
     * listed only once. The result order follows the HashSet and is not defined.
     */
    public static List<String> tablesToRepublish(CdcChangesExtractor cdcChanges, LUType oldLut) {
        if (!cdcChanges.isChanged())
            return Collections.emptyList();

        Set<String> tablesToRepublish = new HashSet<>();

        for (Map<String, CdcTableChange> changedTables : cdcChanges.getChanges().values()) {
            for (CdcTableChange changedTable : changedTables.values()) {
                if (changedTable.getChangeType() == ChangeType.UPDATED &&
                        !tablesToRepublish.contains(changedTable.getName())) {
                    for (CdcColumnChange colChanges : changedTable.getColumnChanges()) {
                        if (colChanges.getChangeType().equals(ChangeType.ADDED) &&
                        oldLut.ludbObjects.get(changedTable.getName()).getLudbObjectColumns().values().stream()
                                .map(LudbColumn::getName)
                                .anyMatch(col -> col.equals(colChanges.getName()))) {
                            tablesToRepublish.add(changedTable.getName());
                            // One matching column is enough to select the table.
                            break;
                        }
                    }
                }
            }
        }

        return new ArrayList<>(tablesToRepublish);
    }

    /**
     * Builds a CDC schema definition from lut for the specified cdc tables.
     * @param lut {@link LUType}
     * @param cdcType Cdc (data change) type of data slice.
     * @param cdcTables tables to sync
     * @return CDC schema definition of the specified cdc type of the specified logical unit.
     */
    static CdcSchema cdcSchema(final LUType lut, final String cdcType, final Set<String> cdcTables) {
        // Keeps only tables that are in cdcTables and have an index entry for this CDC type. Each
        // indexed column becomes a message column with its name, type and mappings. A table with
        // an empty index list still appears, with no columns.
        final CdcSchema schemaDef = new CdcSchema(lut.luName);
        lut.ludbObjects
                .values()
                .stream()
                .filter(t -> cdcTables.contains(t.ludbObjectName))
                .filter(tbl -> tbl.dataChangeIndexes.get(cdcType) != null)
                .map(tbl -> {
                    final CdcTable cdcTable = new CdcTable(tbl.ludbObjectName);
                    tbl.dataChangeIndexes.get(cdcType)
                        .stream()
                        .map(cdcColumn -> new com.jaltenor.fabric.cdc.msgs.CdcColumn(
                                cdcColumn.getFabricColumn().getName(),
                                cdcColumn.getFabricColumn().columnType,
                                cdcColumn.getMappings(),
                                false)
                        ).forEach(cdcTable::addColumn);
                    return cdcTable;
                })
                .forEach(schemaDef::addTable);
        return schemaDef;
    }

    /**
     * Returns null when the extractor holds no table changes for this type. Otherwise each changed
     * table is mapped with its change kind.
     */
    static CdcSchemaUpdate cdcSchemaUpdate(LUType lut, CdcChangesExtractor cdcChanges, String cdcType) {
        CdcSchemaUpdate update = null;
        Map<String, CdcTableChange> changedTables = cdcChanges.getChanges().get(cdcType);
        if (!Util.isEmpty(changedTables)) {
            update = new CdcSchemaUpdate(lut.luName);
            for (CdcTableChange tblChange : changedTables.values()) {
                CdcTableUpdate tblDef = new CdcTableUpdate(tblChange.getName(), toCdcLoaderUpdateType(tblChange.getChangeType()));
                // Removed tables are sent without any column details.
                if (!tblChange.getChangeType().equals(ChangeType.REMOVED)) {
                    for (CdcColumnChange colChanges : tblChange.getColumnChanges()) {
                        tblDef.addColumn(new CdcColumnUpdate(colChanges.getName(), colChanges.getType(),
                                colChanges.getMappingChanges().entrySet().stream()
                                        .filter(e -> e.getValue() != ChangeType.REMOVED)
                                        .map(Map.Entry::getKey).collect(Collectors.toSet()),
                                toCdcLoaderUpdateType(colChanges.getChangeType()), cdcColumnDef(colChanges.prevColumn())
                        ));
                    }
                }
                update.addTable(tblDef);
            }
        }
        return update;
    }

    private static com.jaltenor.fabric.cdc.msgs.CdcColumn cdcColumnDef(CdcColumn prevColumn) {
        // Columns with no previous definition, such as newly added ones, carry a null previous
        // column.
        if (prevColumn == null)
            return null;

        return new com.jaltenor.fabric.cdc.msgs.CdcColumn(
                prevColumn.getFabricColumn().getName(),
                prevColumn.getFabricColumn().columnType,
                prevColumn.getMappings(),
                false);
    }

    private static CdcUpdateType toCdcLoaderUpdateType(ChangeType t) {
        switch (t) {
            case ADDED: return CdcUpdateType.ADDED;
            case REMOVED: return CdcUpdateType.REMOVED;
            case UPDATED: return CdcUpdateType.UPDATED;
            // Any ChangeType constant other than the three mapped ones fails fast.
            default: throw new RuntimeException("Unexpected ChangeType - " + t.name());
        }
    }
}
