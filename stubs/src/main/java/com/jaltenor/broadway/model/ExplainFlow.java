// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.model;

import com.jaltenor.fabric.common.llm.LLM;

import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Asks an LLM engine to explain a flow model in words.
 */
public class ExplainFlow {
    private static final String INSTRUCTION = "You explain data flows. A flow runs its stages in order; each stage runs its actors "
            + "in order; an actor's inputs are constants, flow inputs (from flowArgs) or outputs of earlier actors. "
            + "Explain in a few short paragraphs what the flow below does, its inputs and its outputs.";

    private ExplainFlow() {
    }

    /**
     * Streams the explanation that the given engine writes for the model.
     */
    public static InputStream stream(String engine, Model model) throws Exception {
        return LLM.stream(engine, List.of(new LLM.Message(LLM.Role.system, INSTRUCTION), new LLM.Message(LLM.Role.user, describe(model))));
    }

    /**
     * The model as text: description, tags, each stage's actors with their types and constant
     * inputs, then the connections.
     */
    static String describe(Model model) {
        StringBuilder sb = new StringBuilder();
        sb.append("Description: ").append(model.description()).append('\n');
        sb.append("Tags: ").append(String.join(", ", model.tags())).append('\n');
        int[] stage = {0};
        model.levels().flatMap(Model.Level::stages).forEach(s -> {
            sb.append("Stage ").append(++stage[0]).append(":\n");
            s.actors().forEach(a -> {
                String consts = a.type().inputs().filter(p -> p.constValue() != Model.Actor.Param.NO_CONST_VALUE)
                        .map(p -> p.name() + "=" + p.constValue()).collect(Collectors.joining(", "));
                sb.append("  actor ").append(a.name()).append(" of type ").append(a.type().name())
                        .append(consts.isEmpty() ? "" : " with " + consts).append('\n');
            });
        });
        model.inputs().forEach(c -> sb.append("Flow input ").append(c.left().name()).append(" -> ").append(c.right().actor()).append('.').append(c.right().name()).append('\n'));
        model.outputs().forEach(c -> sb.append("Flow output ").append(c.right().name()).append(" <- ").append(c.left().actor()).append('.').append(c.left().name()).append('\n'));
        return sb.toString();
    }
}
