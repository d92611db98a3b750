/*
 * Deletes Fabric instances by building one DELETE INSTANCE statement for all the given ids and
 * running it through DbCommand. The returned rows are then reshaped into per-instance results,
 * each with a success flag.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.actors.builtin.DbCommand;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeleteActor extends DbCommand {

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        int count = input(input);
        // No statement runs when no ids were given.
        if (count > 0) {
            super.action(input, output, context);
        }
        result(output, count);
    }

    /**
     * luType entries pair with iids in order. Once they run out, the last one is reused, or an
     * empty string if none was given. Example: luType [A] and iid [1, 2] give DELETE INSTANCE
     * ?.?,?.? with params A, 1, A, 2.
     */
    private int input(Data input) {
        Iterator<String> luTypes = input.iterableOf("luType", ParamConvertor::toString).iterator();
        Iterable<String> iids = input.iterableOf("iid", ParamConvertor::toString);
        StringBuilder sql = new StringBuilder("DELETE INSTANCE ");
        List<String> params = new ArrayList<>();
        int count = 0;
        String luType = "";
        for (String iid : iids) {
            if (luTypes.hasNext()) {
                luType = luTypes.next();
            }
            if (!params.isEmpty()) {
                sql.append(",");
            }
            sql.append("?.?");
            params.add(luType);
            params.add(iid);
            count++;
        }
        input.put("sql", sql.toString());
        input.put("params", params);
        return count;
    }

    private void result(Data output, int count) {
        int affected = 0;
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<?, ?> r : output.iterableOf("result", ParamConvertor::toMap)) {
            boolean success = "Success".equals(r.get("Status"));
            result.add(Util.map(
                    "luType", r.get("LU name"),
                    "iid", r.get("Instance"),
                    "success", "Success".equals(r.get("Status")),
                    "error", r.get("*Note")
            ));
            if (success) {
                affected++;
            }
        }
        // success is true only when the number of successful rows equals the number of requested
        // instances.
        output.put("result", result, "affected", affected, "success", affected == count);
    }
}
