package com.jaltenor.fabric.parser.expression;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;

/**
 * An expression parsed by JSqlParser, wrapped as a parser {@link Expression}.
 */
public class SqlExpression implements Expression {

    private final net.sf.jsqlparser.expression.Expression expression;

    public SqlExpression(net.sf.jsqlparser.expression.Expression expression) {
        this.expression = expression;
    }

    /**
     * Parses a condition such as "a = 1 AND b IN (?, ?)".
     */
    public static SqlExpression parse(String condition) throws com.jaltenor.fabric.parser.JSQLParserException {
        try {
            return new SqlExpression(CCJSqlParserUtil.parseCondExpression(condition, false));
        } catch (JSQLParserException | RuntimeException e) {
            throw new com.jaltenor.fabric.parser.JSQLParserException("Invalid condition: " + condition, e);
        }
    }

    /**
     * The JSqlParser form of any expression: the wrapped one, or the expression's SQL text parsed
     * (for {@link Parenthesis} and {@link com.jaltenor.fabric.parser.expression.operators.conditional.AndExpression}).
     */
    public static net.sf.jsqlparser.expression.Expression jsql(Expression e) {
        if (e == null) {
            return null;
        }
        if (e instanceof SqlExpression s) {
            return s.expression;
        }
        try {
            return parse(e.toString()).expression;
        } catch (com.jaltenor.fabric.parser.JSQLParserException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    public net.sf.jsqlparser.expression.Expression jsql() {
        return expression;
    }

    @Override
    public String toString() {
        return expression.toString();
    }
}
