// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.actors.builtin;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.ParamConvertor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes the rows of the "maps" input (an iterable of maps) as CSV text into the "csv" output.
 * The columns are the keys of the first row; "header" adds a header line and "delimiter" sets the
 * separator (default ','). Values holding the delimiter, a quote or a line break are quoted.
 */
public class CsvBuilder implements Actor {

    @Override
    public void action(Data input, Data output) throws IOException {
        String delimiter = input.get("delimiter") == null ? "," : String.valueOf(ParamConvertor.toChar(input.get("delimiter")));
        boolean header = input.bool("header");
        StringBuilder sb = new StringBuilder();
        List<Object> columns = null;
        for (Object o : input.iterable("maps")) {
            Map<?, ?> row = ParamConvertor.toMap(o);
            if (columns == null) {
                columns = new ArrayList<>(row.keySet());
                if (header) line(sb, columns, delimiter);
            }
            List<Object> values = new ArrayList<>(columns.size());
            for (Object c : columns) values.add(row.get(c));
            line(sb, values, delimiter);
        }
        output.put("csv", sb.toString());
    }

    @Override
    public void close() {
        // holds nothing between calls
    }

    private static void line(StringBuilder sb, List<Object> values, String delimiter) {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(delimiter);
            String s = ParamConvertor.toString(values.get(i));
            if (s.contains(delimiter) || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
                s = "\"" + s.replace("\"", "\"\"") + "\"";
            }
            sb.append(s);
        }
        sb.append('\n');
    }
}
