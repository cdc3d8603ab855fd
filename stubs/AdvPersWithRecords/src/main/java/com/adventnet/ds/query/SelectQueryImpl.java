package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for the persistence library's select query. */
public class SelectQueryImpl implements SelectQuery {

    private Table table;
    private ArrayList<Join> joins = new ArrayList<>();
    private ArrayList<Column> selectColumns = new ArrayList<>();
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private GroupByClause groupByClause;
    private boolean distinct;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>(List.of(table));
        joins.forEach(join -> tables.add(join.getTable()));
        return tables;
    }

    @Override
    public List<Join> getJoins() {
        return new ArrayList<>(joins);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    @Override
    public List<Column> getGroupByColumns() {
        return groupByClause == null ? new ArrayList<>() : groupByClause.getGroupByColumns();
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public List<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumn(Column column, int index) {
        selectColumns.add(index, column);
    }

    @Override
    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    @Override
    public void removeSelectColumn(int index) {
        selectColumns.remove(index);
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
    public void removeSortColumn(SortColumn sortColumn) {
        sortColumns.remove(sortColumn);
    }

    @Override
    public void removeSortColumn(int index) {
        sortColumns.remove(index);
    }

    @Override
    public List<DerivedTable> getDerivedTables() {
        return getTableList().stream().filter(DerivedTable.class::isInstance).map(DerivedTable.class::cast).collect(Collectors.toList());
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    /** A copy with new lists holding the same elements. */
    @Override
    @SuppressWarnings("unchecked")
    public SelectQueryImpl clone() {
        try {
            SelectQueryImpl copy = (SelectQueryImpl) super.clone();
            copy.joins = (ArrayList<Join>) joins.clone();
            copy.selectColumns = (ArrayList<Column>) selectColumns.clone();
            copy.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public SelectQuery deepClone() {
        SelectQueryImpl copy = clone();
        copy.table = deepClone(table);
        copy.joins.replaceAll(join -> new Join(deepClone(join.getTable()), join.getCriteria(), join.getJoinType()));
        copy.selectColumns.replaceAll(column -> {
            if (!(column instanceof DerivedColumn)) {
                return column;
            }
            DerivedColumn derived = new DerivedColumn(column.getColumnName(), ((DerivedColumn) column).getSubQuery().deepClone());
            derived.setColumnAlias(column.getColumnAlias());
            return derived;
        });
        return copy;
    }

    private static Table deepClone(Table table) {
        if (!(table instanceof DerivedTable)) {
            return table;
        }
        Query subQuery = ((DerivedTable) table).getSubQuery();
        return new DerivedTable(table.getTableAlias(), subQuery instanceof SelectQuery ? ((SelectQuery) subQuery).deepClone() : (Query) subQuery.clone());
    }
}
