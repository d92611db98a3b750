package com.jaltenor.antlr4;

import java.util.function.Function;

/**
 * A table token to be replaced in a statement's text, with the function that gives the new name
 * from the old one.
 */
public class ReplacementToken {

    private final TableToken token;
    private final Function<String, String> replacement;

    public ReplacementToken(TableToken token, Function<String, String> replacement) {
        this.token = token;
        this.replacement = replacement;
    }

    public TableToken getToken() {
        return token;
    }

    /**
     * The text that replaces the token.
     */
    public String replacement() {
        return replacement.apply(token.getValue());
    }
}
