/*
 * Summarizes tabular query results through a language model. The static process method pairs the
 * shared LLMResultProcessorLogic instance with an invoke function built from the session.
 * ProcessorOptions carries the rows, the earlier conversation, the instruction text and the output
 * format.
 */
package com.jaltenor.fabric.session.llm;

import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.llm.LLM;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface LLMResultProcessor {
    static String process(IoSession session, ProcessorOptions processorOptions) throws IllegalArgumentException {
        LLMResultProcessor queryProcessor = LLMResultProcessorLogic.getInstance();
        Function<List<LLM.Message>, String> llmInvoke = LLMUtils.getDefaultLLMInvokeFunction(session);
        return queryProcessor.process(llmInvoke, processorOptions);
    }

    String process(Function<List<LLM.Message>, String> llmInvoke, ProcessorOptions processorOptions) throws IllegalArgumentException;

    enum ProcessResultFormat {
        CSV,
        JSON
    }

    record ProcessorOptions(
                              Iterable<Map<String, Object>> rows,
                              List<LLM.Message> messages,
                              String goal,
                              ProcessResultFormat processResultFormat) {
        static final String DEFAULT_GOAL = "The SQL query provided the following results.\n"
                + "Summarize them for the user in a readable and succinct way in the same language used by the customer, only including information related to the question:\n";

        /**
         * Shorthand that uses DEFAULT_GOAL and CSV, so rows reach the model as a pipe-delimited
         * table. Through the canonical constructor, goal can still be null, and process rejects
         * that.
         */
        public ProcessorOptions(
          Iterable<Map<String, Object>> rows,
          List<LLM.Message> messages) {
            this(rows, messages, DEFAULT_GOAL, ProcessResultFormat.CSV);
        }
    }
}
