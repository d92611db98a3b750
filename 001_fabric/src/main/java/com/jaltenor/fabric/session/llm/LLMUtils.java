/*
 * Helpers shared by both language-model flows. One builds the default invoke function, which sends
 * messages to the model through an IoSession. The other renders result rows as pipe-delimited CSV
 * or JSON text for a prompt. The private constructor prevents instances.
 */
package com.jaltenor.fabric.session.llm;

import com.jaltenor.broadway.actors.builtin.CsvBuilder;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.llm.LLM;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class LLMUtils {
    private LLMUtils() {
    }

    /**
     * Each call of the returned function passes the message list under the key messages to
     * session.read. It decodes the whole returned stream with the platform default charset. Any
     * failure, checked or unchecked, is rethrown wrapped in a RuntimeException.
     */
    static Function<List<LLM.Message>, String> getDefaultLLMInvokeFunction(IoSession session) {
        return messages -> {
            Map<String, Object> params = new HashMap<>();
            params.put("messages", messages);
            try {
                return new String(session.read(params).readAllBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    static String formatResults(Iterable<Map<String, Object>> rows,
                                    LLMResultProcessor.ProcessResultFormat processResultFormat) {
        switch (processResultFormat) {
            case CSV: {
                // The builder is given the rows under maps, a header flag and | as the delimiter,
                // and it leaves its text under csv in output. Try-with-resources closes it after
                // the string has been taken.
                try (CsvBuilder csvBuilder = new CsvBuilder()) {
                    Data input = Data.create();
                    Data output = Data.create();

                    input.put("maps", rows);
                    input.put("header", true);
                    input.put("delimiter", '|');

                    csvBuilder.action(input, output);

                    return output.string("csv");
                } catch (IOException e) {
                    throw new RuntimeException("Failed to parse CSV", e);
                }
            }
            case JSON:
                return Json.get().toJson(rows);
            // Not reached by the two current constants. A null format fails earlier, with a
            // NullPointerException at the switch.
            default:
                throw new IllegalArgumentException("Invalid Result Format");
        }
    }
}
