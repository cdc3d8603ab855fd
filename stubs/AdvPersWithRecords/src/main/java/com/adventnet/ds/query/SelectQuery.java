package com.adventnet.ds.query;

import java.util.List;

/** Stand-in for the persistence library's select query. List getters return copies. */
public interface SelectQuery extends Query {

    /** The base table, then each join's table. */
    List<Table> getTableList();

    List<Join> getJoins();

    void addJoin(Join join);

    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    GroupByClause getGroupByClause();

    void setGroupByClause(GroupByClause groupByClause);

    /** The group by clause's columns, or an empty list. */
    List<Column> getGroupByColumns();

    boolean isDistinct();

    void setDistinct(boolean distinct);

    void addSelectColumn(Column column);

    void addSelectColumn(Column column, int index);

    void removeSelectColumn(Column column);

    void removeSelectColumn(int index);

    List<SortColumn> getSortColumns();

    void addSortColumn(SortColumn sortColumn);

    void removeSortColumn(SortColumn sortColumn);

    void removeSortColumn(int index);

    List<DerivedTable> getDerivedTables();

    /** A copy with new joins and new sub-queries of derived tables and derived columns. */
    SelectQuery deepClone();
}
