package com.adventnet.ds.query;

/** Stand-in for the persistence library's column whose value is a sub-query. */
public class DerivedColumn extends Column {

    private final SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery) {
        super(null, columnName);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
