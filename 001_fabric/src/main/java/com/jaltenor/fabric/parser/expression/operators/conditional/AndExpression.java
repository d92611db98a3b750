/*
 * Joins two expressions as "left AND right" without adding parentheses, so an OR on either side
 * keeps its own precedence only when wrapped in a Parenthesis.
 */
package com.jaltenor.fabric.parser.expression.operators.conditional;

import com.jaltenor.fabric.parser.expression.Expression;

/**
 * left AND right.
 */
public class AndExpression implements Expression {

    private final Expression left;
    private final Expression right;

    public AndExpression(Expression left, Expression right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public String toString() {
        return left + " AND " + right;
    }
}
