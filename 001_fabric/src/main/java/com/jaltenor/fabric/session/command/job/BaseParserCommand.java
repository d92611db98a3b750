/*
 * Runs a parser job either for one named parser of an LU type or for each of that type's parsers
 * that passes filter(), gathering the rows each executeSingle call returns. The LU type is looked
 * up by the entity's LU name.
 */
package com.jaltenor.fabric.session.command.job;

import com.jaltenor.cdbms.exceptions.ParserException;
import com.jaltenor.cdbms.jobs.parser.ParserJobEntity;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.map.ParserMap;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@SuppressWarnings("all")
abstract class BaseParserCommand<T extends CommandDefinition> extends BaseJobCommand<T> {

    /**
     * A named parser must exist in the LU's parser map, otherwise a ParserException names both the
     * LU and the parser. With no name given, an empty map is rejected and every parser is run.
     */
    List<Object[]> executeParserCommand(ParserJobEntity entity) {
        String parserName = entity.getParserName();
        String luName = entity.getLuName();
        LUType lutype = LUTypeFactoryImpl.getInstance().getTypeByName(entity.getLuName());
        if (parserName != null && !parserName.isEmpty()) {
            if (lutype.ludbParserMap != null && lutype.ludbParserMap.containsKey(parserName))
                return executeSingle(entity);
            else
                throw new ParserException(String.format("%s does not contain parser:%s", luName, parserName));
        } else {
            if (lutype.ludbParserMap.isEmpty())
                throw new ParserException(String.format("%s has no parsers", luName));
            return executeAll(lutype, entity);
        }
    }

    private List<Object[]> executeAll(LUType lutype, ParserJobEntity entity) {
        List<Object[]> res = new ArrayList<>();
        // The same entity is changed for each parser, so executeSingle sees the current parser's
        // map and name; after the loop it is left holding the last parser's values.
        lutype.ludbParserMap.values().stream().filter(filter()).forEach(parserMap -> {
            entity.setParserMap(parserMap);
            entity.setParserName(parserMap.name);
            res.addAll(executeSingle(entity));
        });
        return res;
    }


    /**
     * By default every parser is kept; subclasses override this to narrow what executeAll runs.
     */
    Predicate<ParserMap> filter() {
        return x -> true;
    }


    abstract List<Object[]> executeSingle(ParserJobEntity entity);


}
