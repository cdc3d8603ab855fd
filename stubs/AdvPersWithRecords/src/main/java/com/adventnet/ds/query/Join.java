package com.adventnet.ds.query;

/** Stand-in for the persistence library's join of a table on a criteria. */
public class Join {

    public static final int INNER_JOIN = 2;
    public static final int LEFT_JOIN = 1;

    private final Table table;
    private Criteria criteria;
    private final int joinType;

    /** @param joinType {@link #INNER_JOIN} or {@link #LEFT_JOIN} */
    public Join(Table table, Criteria criteria, int joinType) {
        this.table = table;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Table getTable() {
        return table;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public int getJoinType() {
        return joinType;
    }
}
