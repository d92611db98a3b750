/*
 * Runs a query over one or more tables of a schema encoded from the LUT parameter. It returns the
 * result either as a single JSON cell or as a row set, timed under a stats key built from the
 * schema and tables, and it needs READ permission.
 */
package com.jaltenor.fabric.session.command.search;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.cdc.Util;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.search.Search;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

public class SearchCommand extends SimpleFabricCommand<CommandDefinition.SEARCH> {

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.SEARCH> sp) throws Exception {
        var frame = sp.first();
        String lu = frame.string(CommandDefinition.SEARCH.LUT);
        // TABLES arrives as an Object array whose elements are turned into strings; when it is
        // absent the command returns zero rows affected without searching.
        String[] tables = Optional.ofNullable(frame.object(CommandDefinition.SEARCH.TABLES)).map(Object[].class::cast).map(s -> Arrays.stream(s).map(Object::toString).toArray(String[]::new)).orElse(null);
        String query = frame.string(CommandDefinition.SEARCH.QUERY);
        boolean asJson = frame.bool(CommandDefinition.SEARCH.AS_JSON);

        if(tables == null) {
            return FabricResult.ZERO_ROWS_AFFECTED;
        }

        String schema = Util.encodeName(lu);

        // The key joins schema and tables with underscores: schema s with tables a and b gives
        // s_a_b. The timing covers the search call and the wrapper construction, not rows the
        // caller reads later.
        var duration = Stats.start(String.format("%s_%s", schema, String.join("_", tables)));
        FabricResult result;
        if (asJson) {
            result = new JsonSearchResult(Search.execute(query, schema, tables));
        } else {
            result = new SearchResultSet(Search.execute(query, schema, tables));
        }
        duration.done(Stats.searchLoaderRead);

        return result;
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return EnumSet.of(PermissionActions.READ);
    }
}
