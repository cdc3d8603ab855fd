package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the persistence library's GROUP BY with its HAVING criteria. */
public class GroupByClause {

    private final List<Column> groupByColumns;
    private final Criteria having;

    public GroupByClause(List<Column> groupByColumns, Criteria having) {
        this.groupByColumns = new ArrayList<>(groupByColumns);
        this.having = having;
    }

    public List<Column> getGroupByColumns() {
        return new ArrayList<>(groupByColumns);
    }

    public Criteria getCriteriaForHavingClause() {
        return having;
    }
}
