/*
 * Assembles the text-to-SQL prompt and returns the model's reply with only surrounding whitespace
 * trimmed. build checks for non-empty messages, a non-empty schema and an invoke function. It then
 * prepends one system message to a copy of the conversation: the goal, a newline, the schema and
 * optionally the current instant. It logs the full list at debug level before delegating to
 * generateQuery.
 */
package com.jaltenor.fabric.session.llm;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.llm.LLM;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class LLMSqlQueryBuilderLogic implements LLMSqlQueryBuilder {

    private static LLMSqlQueryBuilderLogic INSTANCE;

    private final static Log log = Log.a(LLMSqlQueryBuilderLogic.class);

    private LLMSqlQueryBuilderLogic() {
    }

    public static synchronized LLMSqlQueryBuilderLogic getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LLMSqlQueryBuilderLogic();
        }
        return INSTANCE;
    }

    @Override
    public String build(Function<List<LLM.Message>, String> llmInvoke,
                        BuilderOptions builderOptions) throws IllegalArgumentException {
        if (builderOptions.messages() == null || builderOptions.messages().isEmpty()) {
            throw new IllegalArgumentException("No messages provided");
        } else if (builderOptions.schema() == null || builderOptions.schema().isEmpty()) {
            throw new IllegalArgumentException("No schema provided");
        } else if (llmInvoke == null) {
            throw new IllegalArgumentException("No LLM Invoke provided");
        }

        // Copying keeps the caller's message list unchanged when the system message is inserted.
        List<LLM.Message> messages = new ArrayList<>(builderOptions.messages());

        StringBuilder goalStringBuilder = new StringBuilder();
        goalStringBuilder.append(builderOptions.goal()).append("\n");
        goalStringBuilder.append(builderOptions.schema());

        // Instant.toString renders the current moment in ISO-8601 UTC form, giving the model a
        // reference point for relative dates in the question.
        if (builderOptions.includeDateInQuery()) {
            goalStringBuilder.append("\nToday's date is ").append(Instant.now().toString());
        }

        // Placed first, so the instructions and schema come before the conversation. The result
        // processor does the opposite and appends its message last.
        messages.addFirst(new LLM.Message(LLM.Role.system, goalStringBuilder.toString()));
        log.debug("Query Builder Messages:\n" + messages);

        return generateQuery(messages, llmInvoke);
    }

    private String generateQuery(List<LLM.Message> messages,
                                 Function<List<LLM.Message>, String> llmInvoke) throws IllegalArgumentException {
        return llmInvoke.apply(messages).trim();
    }
}
