/*
 * Forwards chat messages to the inherited invoke. engine passes through Util.def with
 * "LLMInvokeMB" as the fallback value.
 */
package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.llm.LLM;

import java.util.List;

public class LLMInvokeMB extends BaseLLMMB {

    @Endpoint.webService(path = "llm-invoke", verb = Endpoint.MethodType.POST,
            produce = {Endpoint.Produce.XML, Endpoint.Produce.JSON},
            description = "Invoke the LLM. Response can be a raw stream or a json encoded string.")
    @Endpoint.serializeNull(false)
    public String llmInvoke(@Endpoint.param(name = "content", description = "content to send the LLM", required = true) LLM.Message[] messages,
                            @Endpoint.param(name = "engine", description = "Specify a specific LLM to use rather than the default") String engine,
                            @Endpoint.param(name = "stream", description = "true - stream the raw response, false - return a json string") boolean stream) throws Exception {

        // List.of rejects a null array or null elements with NullPointerException before invoke
        // runs. The stream flag is passed on unchanged.
        return invoke(Util.def(engine, "LLMInvokeMB"), List.of(messages), stream);
    }
}
