package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the persistence library's union query. */
public class UnionQueryImpl implements UnionQuery {

    private final Query leftQuery;
    private final Query rightQuery;
    private final boolean retainDuplicateRows;
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private Range range;

    public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean retainDuplicateRows) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicateRows = retainDuplicateRows;
    }

    @Override
    public Query getLeftQuery() {
        return leftQuery;
    }

    @Override
    public Query getRightQuery() {
        return rightQuery;
    }

    @Override
    public boolean isRetainDuplicateRows() {
        return retainDuplicateRows;
    }

    @Override
    public List<Column> getSelectColumns() {
        return leftQuery.getSelectColumns();
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return new ArrayList<>(sortColumns);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    @SuppressWarnings("unchecked")
    public UnionQueryImpl clone() {
        try {
            UnionQueryImpl copy = (UnionQueryImpl) super.clone();
            copy.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
