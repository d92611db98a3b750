/*
 * Resends the CDC schema of one LU type, optionally asking first for the targeted CDC tables to be
 * deleted, within one CdcUpdater unit of work. Types and tables come from the first statement
 * frame, and an empty list in either falls back to what SchemaMetadata reports as CDC for that LU.
 * When the delete message is sent, it goes out before the schema, and the two are then committed
 * or rolled back together.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.fabric.cdc.CdcDeploy;
import com.jaltenor.fabric.cdc.CdcUpdater;
import com.jaltenor.fabric.cdc.msgs.CdcDeleteTables;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.sql.SchemaMetadata;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class CdcRepublishSchemaCommand extends SimpleFabricCommand<CommandDefinition.CDC_REPUBLISH_SCHEMA>
{
    @Override
    protected FabricResult boundExecute(FabricSession session,
                                        StatementParams<CommandDefinition.CDC_REPUBLISH_SCHEMA> statementParams) {
        StatementParamsFrame<CommandDefinition.CDC_REPUBLISH_SCHEMA> stmt = statementParams.first();
        String luName = stmt.string(CommandDefinition.CDC_REPUBLISH_SCHEMA.LU_NAME);
        List<String> types = stmt.listOfStrings(CommandDefinition.CDC_REPUBLISH_SCHEMA.TYPES);
        List<String> tables = stmt.listOfStrings(CommandDefinition.CDC_REPUBLISH_SCHEMA.TABLES);

        boolean drop = stmt.bool(CommandDefinition.CDC_REPUBLISH_SCHEMA.DROP_TABLE);

        // Both sets are resolved before the updater is obtained, so a failure in these lookups
        // happens before there is anything to roll back.
        Set<String> cdcTypes = cdcTypes(luName, types);
        Set<String> cdcTables = cdcTables(luName, tables);

        CdcUpdater fcu = CdcUpdater.instance(session, luName);
        try {
            // The delete is skipped when the resolved table set is empty, for example when names
            // were given but none are CDC objects. The schema below is still resent with that
            // empty set.
            if (drop && !Util.isEmpty(cdcTables)) {
                fcu.send(CdcUpdater
                        .builder()
                        .lu(luName)
                        .cdcTypes(cdcTypes)
                        .message(new CdcDeleteTables(cdcTables))
                        .build());
            }
            CdcDeploy.sendNewCdcSchema(fcu,lutype(luName),cdcTypes,cdcTables, true);
            fcu.commit();
        } catch (Exception e){
            // The rollback runs through Util.safeExecution, and then the original exception from
            // the send or the commit is rethrown to the caller.
            Util.safeExecution((Util.WrapProcedure) fcu::rollback);
            throw e;
        }
        //if all was fine
        return FabricResult.ONE_ROW_AFFECTED;
    }

    /**
     * Explicit names are looked up in the LU type's ludbObjects map, and names with no entry or
     * with a non-CDC object are dropped silently. Example: given ["A", "B"], where only A has an
     * entry and it is CDC, the result holds just A's ludbObjectName.
     */
    private static Set<String> cdcTables(String luName, List<String> tables)
    {
        LUType lu = lutype(luName);

        //no tables given: resend schema to all cdc tables
        return Util.isEmpty(tables) ?
                SchemaMetadata.instance().getCdcTables(luName) :
                tables.stream()
                        .map(lu.ludbObjects::get)
                        .filter(Objects::nonNull)
                        .filter(LudbObject::isCdc)
                        .map(l -> l.ludbObjectName)
                        .collect(Collectors.toSet());
    }

    private static LUType lutype(String luName){
        return LUTypeFactoryImpl.getInstance().getTypeByName(luName);
    }

    private Set<String> cdcTypes(String luName, List<String> cdcTypes)
    {
        // User-given types are collapsed into a set, so duplicates disappear. An empty list falls
        // back to the LU's CDC types from SchemaMetadata.
        return !Util.isEmpty(cdcTypes) ? new HashSet<>(cdcTypes) : SchemaMetadata.instance().cdcTypes(luName);
    }
}
