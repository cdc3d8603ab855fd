package com.adventnet.ds.query;

/** Stand-in for the persistence library's sort on a select column's alias. */
public class SortColumn {

    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public String getColumnAlias() {
        return column.getColumnAlias();
    }

    public boolean isAscending() {
        return ascending;
    }
}
