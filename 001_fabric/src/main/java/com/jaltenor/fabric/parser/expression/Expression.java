package com.jaltenor.fabric.parser.expression;

/**
 * A node of a parsed SQL expression; its toString() is its SQL text.
 */
public interface Expression {
}
