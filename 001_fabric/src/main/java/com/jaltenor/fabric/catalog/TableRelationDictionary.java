/*
 * Writes the POPULATION_KEYS links of one LU table relation to the dictionary. With no column
 * relations, the from table links straight to the to table. Otherwise the column relations are
 * grouped by population, and each group becomes one link between two composite column ids.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.fabric.catalog.model.DataNode;

import java.util.Collections;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class TableRelationDictionary implements Id {
    final LuDictionary.TableRelation relation;
    private final BiFunction<String, String, Boolean> isSchemaColumn;
    private final Util.NodeDictionaryUpdater dictionaryUpdater;

    public TableRelationDictionary(LuDictionary.TableRelation relation, BiFunction<String, String, Boolean> isSchemaColumn, Util.NodeDictionaryUpdater dictionaryUpdater) {
        this.relation = relation;
        this.isSchemaColumn = isSchemaColumn;
        this.dictionaryUpdater = dictionaryUpdater;
    }

    @Override
    public String getId() {
        return relation.from;
    }

    public void explore() {
        if(relation.relations.isEmpty()) {
            // Id is given as a lambda here, so the target's id is the plain relation.to name.
            dictionaryUpdater.write(new DataNode(this, NodeTypes.TABLE, null, Collections.singleton(Util.link(LinkTypes.POPULATION_KEYS, () -> relation.to))));
        } else {
            relation.relations.stream()
                    .collect(Collectors.groupingBy(relation -> relation.population))
                    .forEach((population, popRelations) -> {
                        // Columns are joined with semicolons, e.g. columns A and B of ORDERS give
                        // ORDERS:A;B, and target ITEMS in population p1 with X and Y gives
                        // ITEMS:p1:X;Y.
                        Id crFrom = () -> "%s:%s".formatted(relation.from, String.join(";", popRelations.stream().map(r -> r.from).toList()));
                        Id crTo = () -> "%s:%s:%s".formatted(relation.to, population, String.join(";", popRelations.stream().map(r -> r.to).toList()));

                        dictionaryUpdater.write(new DataNode(crFrom, NodeTypes.COLUMN, null, Collections.singleton(Util.link(LinkTypes.POPULATION_KEYS, crTo))));
                    });
        }
    }
}
