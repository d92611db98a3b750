package com.jaltenor.antlr4;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Rewrites a statement's text by replacing table tokens.
 */
public final class Rewriter {

    private Rewriter() {
    }

    /**
     * The query with each token's text range replaced by its replacement; the rest is kept as is.
     */
    public static String rewrite(String query, List<ReplacementToken> tokens) {
        List<ReplacementToken> sorted = new ArrayList<>(tokens);
        sorted.sort(Comparator.comparingInt((ReplacementToken t) -> t.getToken().getStart()).reversed());
        StringBuilder sb = new StringBuilder(query);
        for (ReplacementToken t : sorted) {
            sb.replace(t.getToken().getStart(), t.getToken().getEnd(), t.replacement());
        }
        return sb.toString();
    }
}
