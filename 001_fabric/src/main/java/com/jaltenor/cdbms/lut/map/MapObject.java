package com.jaltenor.cdbms.lut.map;

import com.jaltenor.cdbms.lut.TablePopulation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One step of a population's map: a source query, a function, a flow or the target table. Its
 * inputs are linked to the outputs of other map objects of the population.
 */
public abstract class MapObject {

    public String mapObjectName;
    public String mapObjectID;
    /** Input name to the output of another map object that feeds it. */
    public Map<String, Argument> arguments = new LinkedHashMap<>();
    /** Output id to output (column) name. */
    public Map<String, String> outputIDToNameMapping = new LinkedHashMap<>();
    private TablePopulation population;

    public void setPopulation(TablePopulation population) {
        this.population = population;
    }

    public TablePopulation getPopulation() {
        return population;
    }

    /** The population of the table this map object writes to or reads for. */
    public TablePopulation getTableObject() {
        return population;
    }

    /**
     * The values of this object's inputs in their order, taken from the values the map produced
     * so far (keyed by {@link #valueKey}); an output not produced gives null.
     */
    public List<Object> getInputArguments(Map<String, Object> mapObjectValues) {
        List<Object> values = new ArrayList<>(arguments.size());
        arguments.values().forEach(a -> values.add(mapObjectValues == null ? null : mapObjectValues.get(valueKey(a.sourceObject, a.sourceObjectOutputID))));
        return values;
    }

    /** The key of a map object's output among the values of a map run. */
    public static String valueKey(String mapObjectName, String outputId) {
        return mapObjectName + "." + outputId;
    }

    /** A link from an input to the output of another map object. */
    public static class Argument {
        public String sourceObject;
        public String sourceObjectOutputID;
    }
}
