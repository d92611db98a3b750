/*
 * Wraps one expression so its SQL text is the inner text in parentheses, e.g. a = 1 becomes (a =
 * 1).
 */
package com.jaltenor.fabric.parser.expression;

/**
 * An expression in parentheses.
 */
public class Parenthesis implements Expression {

    private final Expression expression;

    public Parenthesis(Expression expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return "(" + expression + ")";
    }
}
