package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the persistence library's CASE WHEN ... THEN ... ELSE ... END expression. */
public class CaseExpression extends Column {

    private final List<WhenExpr> whenExpressions = new ArrayList<>();
    private Object elseVal;

    public CaseExpression(String columnAlias) {
        super(null, columnAlias);
    }

    /** @param expr a criteria or a column */
    public void addWhen(Object expr, Object value) {
        whenExpressions.add(new WhenExpr(expr, value));
    }

    public void elseVal(Object elseVal) {
        this.elseVal = elseVal;
    }

    public List<WhenExpr> getWhenExpressions() {
        return new ArrayList<>(whenExpressions);
    }

    public Object getElseVal() {
        return elseVal;
    }

    /** One WHEN expr THEN value. */
    public static class WhenExpr {

        private final Object expr;
        private final Object value;

        WhenExpr(Object expr, Object value) {
            this.expr = expr;
            this.value = value;
        }

        public Object getExpr() {
            return expr;
        }

        public Object getValue() {
            return value;
        }
    }
}
