package com.adventnet.ds.query;

/**
 * Stand-in for the persistence library's criteria: a column compared with a value (bound as a
 * parameter) or with another column, or two criteria joined with AND or OR.
 */
public class Criteria {

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private boolean negate;
    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;

    public Criteria() {
    }

    /**
     * @param comparator one of {@link QueryConstants}
     * @param caseSensitive false compares both sides in lower case
     */
    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    /** A new criteria; neither side is changed. */
    public Criteria and(Criteria criteria) {
        return join(" AND ", criteria);
    }

    /** A new criteria; neither side is changed. */
    public Criteria or(Criteria criteria) {
        return join(" OR ", criteria);
    }

    private Criteria join(String operator, Criteria criteria) {
        Criteria joined = new Criteria();
        joined.leftCriteria = this;
        joined.rightCriteria = criteria;
        joined.operator = operator;
        return joined;
    }

    public void negate() {
        negate = !negate;
    }

    public boolean isNegate() {
        return negate;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** " AND " or " OR ". */
    public String getOperator() {
        return operator;
    }
}
