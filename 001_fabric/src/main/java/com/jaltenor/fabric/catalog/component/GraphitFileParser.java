/*
 * Parses a Graphit field's code into a component, first as SQL and then, if that yields nothing,
 * as a Fabric statement. Only a GET command produces a result: a NonSqlComponent holding the bound
 * query and the LU_NAME argument as its schema. Any other command, or any exception while parsing
 * or binding, gives an empty result.
 */
package com.jaltenor.fabric.catalog.component;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.Statement;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.command.core.FabricCommand;
import com.jaltenor.fabric.session.command.core.FabricCommands;
import com.jaltenor.fabric.session.command.scope.GetCommand;
import com.jaltenor.fabric.session.sql.FabricStatement;

import java.util.Optional;

final class GraphitFileParser implements ComponentParser<GraphitPojo> {

    @Override
    public Optional<Component> parse(GraphitPojo pojo) {
        Optional<Component> oc = new SqlParser().parse(fixCode(pojo.code));
        if (oc.isPresent()) return oc;
        try {
            Statement stmt = FabricStatement.parseFabric(fixCode(pojo.code));
            FabricCommand fabricCommand = FabricCommands.get(stmt.commandDefinition());
            if (fabricCommand instanceof GetCommand) {
                // Binds with an all-null argument array sized to the statement's parameter count.
                StatementParams sp = fabricCommand.bind(stmt,
                        new Object[stmt.paramsCount()]);
                return Optional.of(new NonSqlComponent(sp.query(), sp.first().string(CommandDefinition.GET.LU_NAME)));
            }
            return Optional.empty();
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Every dynamic placeholder becomes "?", and each literal backslash followed by "n" becomes a
     * space. Null or empty code is returned unchanged.
     */
    private static String fixCode(String code) {
        if (!Util.isEmpty(code)) {
            code = Util.dynamicString(code, s -> "?");
            code = code.replaceAll("\\\\n", " ");
        }
        return code;
    }
}
