/*
 * Builds the summarization prompt and sends it to the model. After validation it renders the rows
 * in the chosen format between START and END marker lines and appends the goal text. It adds the
 * result as a trailing system message on a copy of the conversation and returns whatever the
 * invoke function yields. The lazily created singleton holds no state.
 */
package com.jaltenor.fabric.session.llm;

import com.jaltenor.fabric.common.llm.LLM;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class LLMResultProcessorLogic implements LLMResultProcessor {

    private static LLMResultProcessorLogic INSTANCE;

    private LLMResultProcessorLogic() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized LLMResultProcessorLogic getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LLMResultProcessorLogic();
        }
        return INSTANCE;
    }

    @Override
    public String process(Function<List<LLM.Message>, String> llmInvoke,
                          ProcessorOptions processorOptions) throws IllegalArgumentException {
        // The checks run in this order, so options with both empty messages and a null goal report
        // only the messages problem. Rows are not checked here.
        if (processorOptions.messages() == null || processorOptions.messages().isEmpty()) {
            throw new IllegalArgumentException("No messages provided");
        } else if (processorOptions.goal() == null) {
            throw new IllegalArgumentException("No goal provided");
        } else if (llmInvoke == null) {
            throw new IllegalArgumentException("No LLM Invoke provided");
        }

        ProcessResultFormat processResultFormat = processorOptions.processResultFormat();

        String queryResults = "The results of the query are:\n\n" +
          "-----------------------" + processResultFormat + " START\n\n" +
          LLMUtils.formatResults(processorOptions.rows(), processResultFormat) +
          "\n-----------------------" + processResultFormat + " END\n\n";

        String toSummarize = queryResults + processorOptions.goal();
        // Copies the caller's list, so adding the system message leaves the options' own list
        // unchanged. The message goes last, so the results and instructions follow the
        // conversation.
        List<LLM.Message> messages = new ArrayList<>(processorOptions.messages());
        messages.add(new LLM.Message(LLM.Role.system, toSummarize));

        return llmInvoke.apply(messages);
    }
}
