/*
 * Runs a graphit template from the current LU type's pool and returns its rendered text.
 * fabricAction normalises the file name and fetches the pool entry through poolFactory. It feeds
 * the entry the merged params with an "mtable" lookup function added, and writes the output, in
 * the requested serializer format, to "result".
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.execution.Execution;
import com.jaltenor.cdbms.shared.user.UserCode;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.mtable.MTable;
import com.jaltenor.fabric.common.mtable.MTables;
import com.jaltenor.graphIt.pool.GraphitPool;
import com.jaltenor.graphIt.serialize.Serializer;

import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class GraphitActor extends FabricAbstractActor {

    public static final String EXT = ".graphit";

    /**
     * MTables::get, exposed to templates under the "mtable" parameter.
     */
    private static final Object mtable = ((Function<String, MTable>) MTables::get);

    // Resolves a graphit file name to an entry of the current LU type's graphit pool
    static Function<String, GraphitPool.Entry> poolFactory = graphitFile ->  UserCode.getLuType().graphitPool().get(graphitFile);

    @Override
    public void fabricAction(Data input, Data output, Context context, Execution<?, ?> execution) throws FileNotFoundException {
        String file = input.string("graphit");
        // "report" becomes "report.graphit"; a name already ending in .graphit is kept.
        if (!file.endsWith(EXT)) {
            file = file + EXT;
        }
        GraphitPool.Entry graphit = poolFactory.apply(file);
        // The entry is passed to Util.safeClose in finally whatever happens in between, including
        // the missing-entry case.
        try {
            if (graphit == null) {
                throw new FileNotFoundException(file);
            }
            StringWriter writer = new StringWriter();
            Map<String, Object> params = mtable(params(input));
            graphit.get().run(params, format(input.string("graphitFormat")), writer);
            writer.flush();
            output.put("result", writer.toString());
        } finally {
            Util.safeClose(graphit);
        }
    }

    private Map<String, Object> mtable(Map<String, Object> params) {
        // Copied into a HashMap so the added key never lands in the params view or the input. A
        // caller-supplied "mtable" wins over the default.
        params = new HashMap<>(params);
        params.putIfAbsent("mtable", mtable);
        return params;
    }

    private Serializer.Type format(String graphitFormat) {
        // An empty format means JSON; otherwise the text goes to Util.parseEnum for
        // Serializer.Type.
        return graphitFormat.isEmpty() ?
                Serializer.Type.JSON :
                Util.parseEnum(Serializer.Type.class, graphitFormat);
    }

}
