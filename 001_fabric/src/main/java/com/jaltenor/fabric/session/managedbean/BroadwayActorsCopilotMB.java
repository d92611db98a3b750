/*
 * Copilot endpoint that asks an LLM to suggest a Broadway actor. It builds one system message from
 * a prompt file under the root directory followed by a YAML list of actors read through the
 * session's connection, then appends the caller's messages and passes them all to invoke.
 */
package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.common.llm.LLM;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class BroadwayActorsCopilotMB extends BaseLLMMB {

    @Override
    public boolean authorize(AuthenticatedUser user) {
        return false;
    }

    @Endpoint.webService(path = "copilot-broadway-actor", verb = Endpoint.MethodType.POST,
            produce = {Endpoint.Produce.XML, Endpoint.Produce.JSON},
            description = "Invoke the LLM. Response can be a raw stream or a json encoded string.")
    @Endpoint.serializeNull(false)
    public String llmInvoke(
            @Endpoint.param(name = "content", description = "content to send the LLM", required = true) LLM.Message[] messages,
            @Endpoint.param(name = "engine", description = "Specify a specific LLM to use rather than the default") String engine,
            @Endpoint.param(name = "luName", description = "Specify a specific luName to use") String luName,
            @Endpoint.param(name = "stream", description = "true - stream the raw response, false - return a json string") boolean stream

    ) throws Exception {

        // The system prompt goes first so it comes before the caller's messages.
        List<LLM.Message> messagesList = new ArrayList<>();

        // Reads <rootDir>/resources/ai-prompts/actorSuggestion.txt; a missing file makes
        // Files.readAllBytes throw IOException, which fails the call. The bytes are decoded with
        // the platform default charset.
        Path template = Util.rootDir().toFile().toPath().resolve("resources").resolve("ai-prompts").resolve("actorSuggestion.txt");
        String systemPromptText = (new String(Files.readAllBytes(template))).trim();
        // The actor message is embedded as the text String.valueOf gives for the Message object,
        // so this text depends on LLM.Message.toString.
        String actorsList = String.valueOf(getActorPrompt(luName));
        messagesList.add(new LLM.Message(LLM.Role.system, systemPromptText + "\n\n" + actorsList));
        messagesList.addAll(Arrays.asList(messages));

        // Util.def supplies the class name as the engine when the caller gives none.
        return invoke(Util.def(engine, "BroadwayActorsCopilotMB"), messagesList, stream);
    }

    /**
     * Core actors are always listed. When luName is non-empty, that LU's actors are added, and a
     * SQLException from that second query is ignored, so the list then holds only the core actors.
     * Each actor is a map of name (the Flow column) and Description.
     */
    private LLM.Message getActorPrompt(String luName) throws SQLException {
        Connection connection = this.context().connection();
        List<Map<String, String>> listOfActors = new ArrayList<>();
        JdbcUtil.query(connection, "list bf show='core_actor'").each(r -> {
            Map<String, String> actorMap = new HashMap<>();
            actorMap.put("name", r.getString("Flow"));
            actorMap.put("Description", r.getString("Description"));
            listOfActors.add(actorMap);
        });
        if (!Util.isEmpty(luName)) {
            try {
                JdbcUtil.query(connection, "list bf lu_name=? show='actor'", luName).each(r -> {
                    Map<String, String> actorMap = new HashMap<>();
                    actorMap.put("name", r.getString("Flow"));
                    actorMap.put("Description", r.getString("Description"));
                    listOfActors.add(actorMap);
                });
            } catch (SQLException ignored) {}
        }
        // YAML is dumped in block style with an indent of 4, giving one list entry per actor.
        DumperOptions options = new DumperOptions();
        options.setIndent(4);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
        return new LLM.Message(LLM.Role.system, "Please select an actor from the provided list: \n" + yaml.dump(listOfActors));
    }
}
