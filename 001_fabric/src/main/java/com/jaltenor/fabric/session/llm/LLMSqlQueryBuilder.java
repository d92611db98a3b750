/*
 * Turns a conversation plus a database schema into a SQL query through a language model. build
 * pairs the shared LLMSqlQueryBuilderLogic singleton with a session-backed invoke function.
 * BuilderOptions supplies the messages, the schema, the instruction text and whether to add
 * today's date. When no instruction is given, it loads one from a prompt file. extractRealSql
 * pulls the SQL out of a fenced sql block in a reply.
 */
package com.jaltenor.fabric.session.llm;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.llm.LLM;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface LLMSqlQueryBuilder {
    static String build(IoSession session, BuilderOptions builderOptions) throws IllegalArgumentException {
        LLMSqlQueryBuilder queryBuilder = LLMSqlQueryBuilderLogic.getInstance();
        Function<List<LLM.Message>, String> llmInvoke = LLMUtils.getDefaultLLMInvokeFunction(session);
        return queryBuilder.build(llmInvoke, builderOptions);
    }

    static String extractRealSql(String text) {
        // Flag i makes the fence tag case-insensitive and s lets the lazy group span lines, so
        // multi-line queries match. Each match overwrites sql, so with two sql blocks the trimmed
        // second one is returned. With none, the result is null.
        String regex = "(?ism)```sql(.+?)```";
        Pattern pattern = Pattern.compile(regex);

        String sql = null;
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            sql = matcher.group(1).trim();
        }

        return sql;
    }

    String build(Function<List<LLM.Message>, String> llmInvoke, BuilderOptions builderOptions) throws IllegalArgumentException;

    record BuilderOptions(
      List<LLM.Message> messages,
      String schema,
      String goal,
      boolean includeDateInQuery
    ) {

        static final boolean DEFAULT_INCLUDE_DATE = true;

        public BuilderOptions(List<LLM.Message> messages, String schema,
                              String goal,
                              boolean includeDateInQuery) {
            this.messages = messages;
            this.schema = schema;
            // A null or empty goal falls back to the file-based default, so an explicitly passed
            // empty string never reaches the prompt.
            this.goal = (goal != null && !goal.isEmpty()) ? goal : getDefaultGoal();
            this.includeDateInQuery = includeDateInQuery;
        }

        /**
         * The shorthand constructors read the prompt file eagerly, so a missing file fails at
         * construction time rather than inside build.
         */
        public BuilderOptions(List<LLM.Message> messages, String schema) {
            this(messages, schema, getDefaultGoal(), DEFAULT_INCLUDE_DATE);
        }

        public BuilderOptions(List<LLM.Message> messages, String schema, boolean includeDateInQuery) {
            this(messages, schema, getDefaultGoal(), includeDateInQuery);
        }

        /**
         * Reads resources/ai-prompts/textToSql.txt under the root directory on every call and
         * decodes it with the platform default charset. An unreadable file surfaces as an
         * unchecked RuntimeException wrapping the IOException.
         */
        public static String getDefaultGoal() {
            Path template = Util.rootDir().toFile().toPath().resolve("resources")
              .resolve("ai-prompts")
              .resolve("textToSql.txt");
            try {
                return new String(Files.readAllBytes(template)).trim();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
