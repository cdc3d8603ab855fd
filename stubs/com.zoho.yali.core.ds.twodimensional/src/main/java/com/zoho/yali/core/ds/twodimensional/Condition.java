package com.zoho.yali.core.ds.twodimensional;

/**
 * Stand-in for the view framework's condition on one view column, or two conditions joined with
 * AND or OR.
 */
public class Condition<T> {

    /** How two conditions are joined. */
    public enum Operator {
        AND, OR
    }

    private final String column;
    private final int comparator;
    private final T value;
    private final Condition<?> left;
    private final Operator operator;
    private final Condition<?> right;

    /** @param comparator the persistence library's comparator code (its QueryConstants) */
    public Condition(String column, int comparator, T value) {
        this(column, comparator, value, null, null, null);
    }

    private Condition(String column, int comparator, T value, Condition<?> left, Operator operator, Condition<?> right) {
        this.column = column;
        this.comparator = comparator;
        this.value = value;
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    /** A new compound condition; neither side is changed. */
    public Condition<?> and(Condition<?> condition) {
        return new Condition<>(null, 0, null, this, Operator.AND, condition);
    }

    /** A new compound condition; neither side is changed. */
    public Condition<?> or(Condition<?> condition) {
        return new Condition<>(null, 0, null, this, Operator.OR, condition);
    }

    public String getColumn() {
        return column;
    }

    public int getComparator() {
        return comparator;
    }

    public T getValue() {
        return value;
    }

    public Condition<?> getLeft() {
        return left;
    }

    /** Null for a condition on one column. */
    public Operator getOperator() {
        return operator;
    }

    public Condition<?> getRight() {
        return right;
    }
}
