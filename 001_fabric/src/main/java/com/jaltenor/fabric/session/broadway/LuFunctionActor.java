/*
 * Calls the LU function named by "functionName" in the running execution's LU type. The
 * FunctionDef is fetched, and the merged params are converted to the Java types of the function's
 * method parameters. The function is then invoked from that map with a null target, and its output
 * is written either under the declared output parameter names or as "result".
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.broadway.util.CalculateOnChange;
import com.jaltenor.cdbms.execution.Execution;
import com.jaltenor.cdbms.lut.FunctionDef;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.map.FunctionMapObject;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.VirtualMap;

import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class LuFunctionActor extends FabricAbstractActor {

    /**
     * Holds the FunctionDef for the requested name, obtained through CalculateOnChange with the LU
     * type's getLudbFunction as the lookup. transient keeps it out of Java serialization.
     */
    private final transient CalculateOnChange<String, FunctionDef> functionDef = new CalculateOnChange<>();

    @Override
    public void fabricAction(Data input, Data output, Context context, Execution<?, ?> execution) throws Exception {
        FunctionDef func = getFunctionDefinition(input, execution.context().input().luType());
        Object result = func.invokeFromMap(null, adjustTypes(params(input), func));
        setResults(func, result, output);
    }

    FunctionDef getFunctionDefinition(Data input, LUType luType) throws Exception {
        return functionDef.get(input.string("functionName"), luType::getLudbFunction);
    }

    private static void setResults(FunctionDef functionDef, Object result, Data output) {
        Object[] objects = FunctionMapObject.parseFunctionOutput(result, functionDef);
        // With declared outputs, values are matched by position up to the shorter length: 3 names
        // and 2 values set only the first two names.
        if (!functionDef.outputParams.params.isEmpty()) {
            int min = Math.min(objects.length, functionDef.outputParams.params.size());
            for (int i = 0; i < min; i++) {
                output.put(functionDef.outputParams.params.get(i).name, objects[i]);
            }
        } else {
            // Without declared outputs, a single value is unwrapped and several values stay an
            // array.
            output.put("result", objects.length == 1 ? objects[0] : objects);
        }
    }

    private static Map<String, Object> adjustTypes(Map<String, Object> original, FunctionDef functionDef) {
        // Keys are reflected parameter names, which match input keys only when the method was
        // compiled with parameter names retained.
        Map<String, Class<?>> paramTypes = Arrays.stream(functionDef.getMethod().getParameters())
                .collect(Collectors.toMap(Parameter::getName, Parameter::getType));
        return new VirtualMap<String,Object>(){
            @Override
            public Object get(Object key) {
                // Known parameters are converted to their declared type with
                // ParamConvertor.toObject; other keys pass through unchanged.
                return paramTypes.get(key) == null ? original.get(key) :
                        ParamConvertor.toObject(original.get(key), paramTypes.get(key));
            }

            @Override
            public Set<String> keySet() {
                return original.keySet();
            }
        };
    }


}
