// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.model;

import java.io.InputStream;

/**
 * Asks an LLM engine to explain a flow model in words.
 */
public class ExplainFlow {
    private ExplainFlow() {
    }

    /**
     * Streams the explanation that the given engine writes for the model.
     */
    public static InputStream stream(String engine, Model model) throws Exception {
        throw new UnsupportedOperationException("gap");
    }
}
