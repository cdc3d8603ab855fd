package com.adventnet.ds.query;

import java.util.List;

/** Stand-in for the persistence library's union of two queries; its columns are the left's. */
public interface UnionQuery extends Query {

    Query getLeftQuery();

    Query getRightQuery();

    /** True for UNION ALL. */
    boolean isRetainDuplicateRows();

    List<SortColumn> getSortColumns();

    void addSortColumn(SortColumn sortColumn);
}
