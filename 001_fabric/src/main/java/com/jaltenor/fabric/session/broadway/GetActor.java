/*
 * Builds and runs a Fabric GET command for one or more LU/instance pairs on top of DbCommand.
 * action first issues SET SYNC when syncMode is set. It then gathers pairs from the luType and iid
 * inputs plus any extra input field, writes the generated SQL and positional params back into the
 * input, and lets DbCommand execute it.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.actors.builtin.DbCommand;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.ParamConvertor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class GetActor extends DbCommand {


    /**
     * Field names the actor reads itself; every other input field is taken as an LU name whose
     * value is the instance id.
     */
    private static final Set<String> inputs = new HashSet<>(Arrays.asList("luType", "interface", "sql", "iid", "syncMode", "parallel", "stop_on_error"));

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        setSyncMode(input, context);
        List<String> luTypes = getValues(input, "luType");
        List<String> iids = getValues(input, "iid");
        // Example: luType [A], iid [1] and an extra field B="2" give the pairs A.1 and B.2.
        input.fields().forEach((k, v) -> {
            if (!inputs.contains(k)) {
                luTypes.add(k);
                iids.add(ParamConvertor.toString(v));
            }
        });
        if (luTypes.isEmpty()) {
            throw new IllegalArgumentException("Missing luType.");
        } else if (luTypes.size() != iids.size()) {
            throw new IllegalArgumentException("luTypes and the iids must be aligned.");
        } else {
            input.put("sql", generateSql(luTypes.size()));
            input.put("params", getParams(luTypes, iids, input));
            super.action(input, output, context);
        }
    }

    private Object[] getParams(List<String> luTypes, List<String> iids, Data input) {
        // Two slots per pair plus PARALLEL and STOP_ON_ERROR. For 2 pairs the size is 6, with the
        // flags at indexes 4 and 5.
        int size = luTypes.size() * 2 + 2;
        Object[] params = new Object[size];
        for (int i = 0, j = 0; i < luTypes.size(); i++, j += 2) {
            params[j] = luTypes.get(i);
            params[j + 1] = iids.get(i);
        }
        params[size - 2] = input.bool("parallel");
        params[size - 1] = input.bool("stop_on_error");
        return params;
    }

    private String generateSql(int size) {
        StringBuilder builder = new StringBuilder("Get ");
        // For size 2 this yields "Get ?.?, ?.? with PARALLEL=? STOP_ON_ERROR=?".
        String str = IntStream.range(0, size).mapToObj(i -> "?.?").collect(Collectors.joining(", "));
        builder.append(str);
        builder.append(" with PARALLEL=? STOP_ON_ERROR=?");
        return builder.toString();
    }

    private List<String> getValues(Data input, String key) {
        // Copied into an ArrayList so action can append the extra pairs.
        Iterable<String> values = input.iterableOf(key, ParamConvertor::toString);
        List<String> list = new ArrayList<>();
        values.forEach(list::add);
        return list;
    }


    private void setSyncMode(Data input, Context context) throws Exception {
        // Runs unless syncMode reads as the empty string. The result goes to a throwaway Data, and
        // the "sql" field is overwritten again before the GET.
        if (!"".equals(input.string("syncMode"))) {
            input.put("sql", "SET SYNC ${syncMode}");
            super.action(input, Data.create(), context);
        }
    }

}
