/*
 * Wraps a stored select or union query so each call to getQuery returns a fresh deep copy with the
 * context's filter, having, sort and range settings applied on top of the query's own. The
 * constructor records the query's sort columns and criteria as the static baseline and computes,
 * once, which select-column aliases involve an aggregate function. The stored query itself is
 * never changed; getModifiedSelectQuery and getModifiedUnionQuery work on clones, and sql and
 * selectTables both go through getQuery. Aggregation detection walks functions, case expressions,
 * operations and criteria recursively and checks names against generic and database-specific
 * aggregate lists.
 */
package com.zoho.yali.core.ds.mickey.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.zoho.yali.config.defs.SingleDsConfig;
import com.zoho.yali.core.ds.mickey.Config2QueryUtil;
import com.zoho.yali.core.ds.mickey.FunctionPatternDefinitionVerifier;
import com.zoho.yali.core.ds.mickey.MickeyContext;
import com.zoho.yali.core.ds.mickey.MickeyUtil;
import com.zoho.yali.core.ds.twodimensional.Condition;
import com.zoho.yali.core.ds.twodimensional.Range;

import java.io.IOException;
import java.sql.Connection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

public class QueryContext extends MickeyContext {

    private final Query query;

    /**
     * Criteria of the original select query, combined with AND ahead of any dynamic condition; for
     * a union query it is an empty Criteria, because each union branch keeps its own criteria
     * instead.
     */
    private final Criteria staticCriteria;

    /**
     * Alias of each select column mapped to whether that column involves an aggregate; built once
     * in the constructor from the original query, so later changes to the query's columns are not
     * reflected.
     */
    private final Map<String, Boolean> columnAggregationStatusMap;

    public QueryContext(SingleDsConfig dsConfig, Query query, Connection conn) {
        // The range is converted before the null check because super must be the first statement;
        // a null query therefore reaches requireNonNull with a null range rather than failing
        // inside getRangeObj.
        super(dsConfig, conn, query != null ? getRangeObj(query.getRange()) : null);
        Objects.requireNonNull(query, "Query cannot be null");
        this.query = query;
        if (query instanceof SelectQuery) {
            // Only SelectQuery and UnionQuery are handled; any other Query type fails here with a
            // ClassCastException.
            setStaticSortOptions(getSortCols(((SelectQuery) this.query).getSortColumns()));
            staticCriteria = ((SelectQuery) this.query).getCriteria();
        } else {
            setStaticSortOptions(getSortCols(((UnionQuery) this.query).getSortColumns()));
            staticCriteria = new Criteria();
        }
        this.columnAggregationStatusMap = getColumnAggregationStatusMap();
    }

    /**
     * A failure to read the function pattern definitions is rethrown unchecked, so construction
     * fails rather than running with incomplete aggregate information.
     */
    private Map<String, Boolean> getColumnAggregationStatusMap() {
        Map<String, String> functionDefinition;
        try {
            functionDefinition = FunctionPatternDefinitionVerifier.getFunctionPatterns();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load function patterns file. Please check logs for more details.", e);
        }
        Map<String, Boolean> columnAggregationMap = new HashMap<>();
        List<Column> selectColumns = query.getSelectColumns();
        for (Column col : selectColumns) {
            // Keyed by alias, so if two select columns share an alias the later one's status
            // overwrites the earlier.
            columnAggregationMap.put(col.getColumnAlias(), isColumnAggregated(col, functionDefinition));
        }
        return columnAggregationMap;
    }

    /**
     * Either the function name itself is an aggregate, or any Column or Criteria argument contains
     * one at any depth; arguments of other types are ignored.
     */
    private Boolean isStandardAggregateFunction(Function function, Map<String, String> functionDefinition) {
        if (isAggregate(function.getFunctionName())) {
            return true;
        }
        Object[] functionArguments = function.getFunctionArguments();
        for (Object arg : functionArguments) {
            if (arg instanceof Column && isColumnAggregated((Column) arg, functionDefinition)) {
                return true;
            } else if (arg instanceof Criteria && isColumnAggregatedInCriteria((Criteria) arg, functionDefinition)) {
                return true;
            }
        }
        return false;
    }

    private Boolean isColumnAggregated(Column column, Map<String, String> functionDefinition) {
        // Matches all-uppercase words directly followed by an opening parenthesis, such as FOO in
        // FOO(x); lowercase names, or names with digits or underscores such as MY_FUNC, are not
        // matched.
        String regex = "\\b[A-Z]+\\b(?=\\()";
        if (column instanceof Function) {
            Function function = (Function) column;
            boolean isAggregated = false;
            // When the function has a pattern definition, each function-call token inside that
            // definition is tested, so a custom function whose definition wraps an aggregate
            // counts as aggregated even if its own name does not.
            if (functionDefinition.containsKey(function.getFunctionName())) {
                String value = functionDefinition.get(function.getFunctionName());
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(value);
                while (matcher.find()) {
                    String functionName = matcher.group();
                    if (isAggregate(functionName)) {
                        isAggregated = true;
                        break;
                    }
                }
            }
            // Falls through to the direct name and argument check whether or not a pattern
            // definition existed.
            return isAggregated || isStandardAggregateFunction(function, functionDefinition);
        } else if (column instanceof CaseExpression) {
            CaseExpression caseExpression = (CaseExpression) column;
            List<CaseExpression.WhenExpr> whenExpressions = caseExpression.getWhenExpressions();

            // Each WHEN branch's condition and result are both inspected, and the ELSE value
            // afterwards; the first aggregated part found ends the search with true.
            for (CaseExpression.WhenExpr whenExpression : whenExpressions) {
                if ((whenExpression.getExpr() instanceof Column
                        && isColumnAggregated((Column) whenExpression.getExpr(), functionDefinition)) ||
                        ((whenExpression.getExpr() instanceof Criteria) && isColumnAggregatedInCriteria((Criteria) whenExpression.getExpr(), functionDefinition))) {
                    return true;
                }
                if ((whenExpression.getValue() instanceof Column && isColumnAggregated((Column) whenExpression.getValue(), functionDefinition)) ||
                        ((whenExpression.getValue() instanceof Criteria) && isColumnAggregatedInCriteria((Criteria) whenExpression.getValue(), functionDefinition))) {
                    return true;
                }
            }

            if ((caseExpression.getElseVal() instanceof Column && isColumnAggregated((Column) caseExpression.getElseVal(), functionDefinition)) ||
                    ((caseExpression.getElseVal() instanceof Criteria) && isColumnAggregatedInCriteria((Criteria) caseExpression.getElseVal(), functionDefinition))) {
                return true;
            }
        } else if (column instanceof Operation) {
            Operation operation = (Operation) column;
            // Only Column operands are followed; literal operands of an operation never count as
            // aggregated.
            if (operation.getLHSArgument() instanceof Column
                    && isColumnAggregated((Column) operation.getLHSArgument(), functionDefinition)) {
                return true;
            }
            if (operation.getRHSArgument() instanceof Column
                    && isColumnAggregated((Column) operation.getRHSArgument(), functionDefinition)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the criteria tree: the criteria's own column, its value when that is a Column or
     * nested Criteria, then the left and right sub-criteria; a null criteria is not aggregated.
     */
    private Boolean isColumnAggregatedInCriteria(Criteria criteria, Map<String, String> functionDefinition) {
        if (criteria != null) {
            if (criteria.getColumn() != null && isColumnAggregated(criteria.getColumn(), functionDefinition) ||
                    (criteria.getValue() != null && ((criteria.getValue() instanceof Column && isColumnAggregated((Column) criteria.getValue(), functionDefinition))||
                            (criteria.getValue() instanceof Criteria && isColumnAggregatedInCriteria((Criteria) criteria.getValue(), functionDefinition))))) {
                return true;
            }
            if (criteria.getLeftCriteria() != null && isColumnAggregatedInCriteria(criteria.getLeftCriteria(), functionDefinition)) {
                return true;
            }
            return criteria.getRightCriteria() != null && isColumnAggregatedInCriteria(criteria.getRightCriteria(), functionDefinition);
        }
        return false;
    }


    public List<Column> selectColumns(){
        return getQuery().getSelectColumns();
    }

    /**
     * Tables come from the modified query, and for unions from every leaf select in
     * left-then-right order; the same table appearing in two branches is listed twice.
     */
    public List<Table> selectTables() {
        return extractSelectTables(getQuery(), new ArrayList<>());
    }

    private List<Table> extractSelectTables(Query query, List<Table> tableList) {
        if (query instanceof UnionQuery) {
            extractSelectTables(((UnionQuery) query).getLeftQuery(), tableList);
            extractSelectTables(((UnionQuery) query).getRightQuery(), tableList);
        } else {
            tableList.addAll(((SelectQuery) query).getTableList());
        }
        return tableList;
    }

    /**
     * Builds the SQL from the modified query, so the text reflects the current condition, having,
     * sort and range.
     */
    public String sql() {
        try {
            return RelationalAPI.getInstance().getSelectSQL(getQuery());
        } catch (QueryConstructionException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Each call deep-clones and rebuilds, so repeated calls are independent and pick up condition
     * or sort changes made in between.
     */
    public Query getQuery() {
        if (query instanceof SelectQuery) {
            return getModifiedSelectQuery((SelectQuery) query);
        }
        return getModifiedUnionQuery((UnionQuery) query);
    }

    @Override
    public boolean hasAggregateFunction() {
        // True when at least one select column was found aggregated; an empty select list gives
        // false.
        return columnAggregationStatusMap.values().stream().anyMatch(Boolean::booleanValue);
    }

    @Override
    public Condition<?> getHavingCondition() {
        Condition<?> allCondition = null;
        // Global search conditions join the having clause only when the query aggregates; they are
        // ORed together so matching any one column is enough.
        if (viewColumnVsGlobalSearchCondition != null && hasAggregateFunction()) {
            for (Condition<?> globalCond : viewColumnVsGlobalSearchCondition.values()) {
                if (allCondition == null) {
                    allCondition = globalCond;
                } else {
                    allCondition = allCondition.or(globalCond);
                }
            }
        }
        if (viewColumnVsHavingCondition != null) {
            // Per-column having conditions are then chained with AND onto the combined search
            // condition, in the map's iteration order.
            for (Condition<?> condition : viewColumnVsHavingCondition.values()) {
                if (allCondition == null) {
                    allCondition = condition;
                } else {
                    allCondition = allCondition.and(condition);
                }
            }
        }
        return allCondition;
    }

    @Override
    public Condition<?> getHavingCondition(String viewColumnName) {
        throw new UnsupportedOperationException("This is a SingleDSContext. Use MultiDSContext for this purpose.");
    }

    @Override
    public void addOrAppendHavingCondition(@NonNull String viewColumnName, @NonNull Condition<?> condition, Condition.Operator operator) {
        if (viewColumnVsHavingCondition == null) {
            viewColumnVsHavingCondition = new HashMap<>();
        }
        // A repeated column name merges the new condition into the existing one with the given
        // operator; any operator other than AND is treated as OR.
        viewColumnVsHavingCondition.compute(viewColumnName, (key, oldVal) -> {
            if (oldVal != null) {
                return operator == Condition.Operator.AND ? oldVal.and(condition) : oldVal.or(condition);
            }
            return condition;
        });
    }

    @Override
    public boolean containsAggregateFunction(@NonNull String columnAlias) {
        if (columnAggregationStatusMap != null && !columnAggregationStatusMap.isEmpty()) {
            // An alias that is not a select column, or the empty map, both yield false rather than
            // an error.
            return Optional.ofNullable(columnAggregationStatusMap.get(columnAlias)).orElse(false);
        } else {
            return false;
        }
    }

    @Override
    public void addOrAppendHavingCondition(@NonNull Condition<?> condition, @NonNull Condition.Operator operator) {
        // All unnamed having conditions share the key "any", so successive calls combine with each
        // other through the given operator.
        this.addOrAppendHavingCondition("any", condition, operator);
    }

    private boolean isAggregate(String functionName) {
        // The database type is read on each call; the generic list is checked first, then the list
        // for mssql, postgres or mysql, and any other database type only gets the generic list.
        String dbName = RelationalAPI.getInstance().getDBAdapter().getDBType();
        for (BasicAggFunc basicAggFunc : BasicAggFunc.values()) {
            if (basicAggFunc.name().equalsIgnoreCase(functionName)) {
                return true;
            }
        }
        switch (dbName) {
            case "mssql":
                for (MSSQLAggFunc mssqlAggFunc : MSSQLAggFunc.values()) {
                    if (mssqlAggFunc.name().equalsIgnoreCase(functionName)) {
                        return true;
                    }
                }
                break;
            case "postgres":
                for (PGSQLAggFunc pgsqlAggFunc : PGSQLAggFunc.values()) {
                    if (pgsqlAggFunc.name().equalsIgnoreCase(functionName)) {
                        return true;
                    }
                }
                break;
            case "mysql":
                for (MYSQLAggFunc mysqlAggFunc : MYSQLAggFunc.values()) {
                    if (mysqlAggFunc.name().equalsIgnoreCase(functionName)) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    private SelectQuery getModifiedSelectQuery(SelectQuery query) {
        // Works on a deep clone so the stored query and its static criteria stay unchanged across
        // calls.
        SelectQuery finalQuery = query.deepClone();
        finalQuery = getQueryWithType(finalQuery);
        List<Column> selectColumns = finalQuery.getSelectColumns();
        List<Table> queryTables = finalQuery.getTableList();
        if (getCondition() != null) {
            if (staticCriteria != null) {
                // The static criteria and the condition are both rebuilt from the original values
                // on every call, so the dynamic condition is applied once rather than
                // accumulating.
                finalQuery.setCriteria(staticCriteria.and(getCriteria(getCondition(), selectColumns, queryTables)));
            } else {
                finalQuery.setCriteria(getCriteria(getCondition(), selectColumns, queryTables));
            }
        }

        GroupByClause groupByClause = finalQuery.getGroupByClause();
        // Having criteria are only added when the query already groups; without a GROUP BY clause
        // the having condition is dropped.
        if (groupByClause != null && getHavingCondition() != null) {
            Criteria havingCriteria = groupByClause.getCriteriaForHavingClause();
            if (havingCriteria != null) {
                finalQuery.setGroupByClause(new GroupByClause(groupByClause.getGroupByColumns(),
                        havingCriteria.and(getCriteria(getHavingCondition(), selectColumns, queryTables))));
            } else {
                finalQuery.setGroupByClause(new GroupByClause(groupByClause.getGroupByColumns(),
                        getCriteria(getHavingCondition(), selectColumns, queryTables)));
            }
        }

        List<Map.Entry<String, Boolean>> sortCols = getSortColumns();
        if (sortCols != null) {
            List<SortColumn> initialSortColumns = finalQuery.getSortColumns();
            // Removing by index from the end avoids shifting: with three sort columns, indexes 2,
            // 1 and 0 are removed in that order.
            for (int i = initialSortColumns.size() - 1; i >= 0; i--) {
                finalQuery.removeSortColumn(i);
            }
            for (Map.Entry<String, Boolean> sortCol : sortCols) {
                // Sort keys are aliases resolved against the modified query's select columns; an
                // alias not among them throws IllegalArgumentException.
                Column col = getSortColumn(sortCol, selectColumns);
                finalQuery.addSortColumn(new SortColumn(col, sortCol.getValue()));
            }
        }
        handleRange(finalQuery);
        return finalQuery;
    }

    private UnionQuery getModifiedUnionQuery(UnionQuery query) {
        // The union path clones the whole tree, applies the condition and having to every leaf
        // select, then replaces only the outer sort columns.
        UnionQuery finalQuery = Config2QueryUtil.getDeepClonedUQ(query);
        finalQuery = getQueryWithType(finalQuery);
        List<Column> selectColumns = finalQuery.getSelectColumns();
        addCriteriaToUnionQuery(finalQuery);
        List<Map.Entry<String, Boolean>> sortCols = getSortColumns();
        if (sortCols != null) {
            finalQuery = getUnionQueryWithOuterSortRemoved(finalQuery);
            for (Map.Entry<String, Boolean> sortCol : sortCols) {
                Column col = getSortColumn(sortCol, selectColumns);
                finalQuery.addSortColumn(new SortColumn(col, sortCol.getValue()));
            }
        }
        handleRange(finalQuery);
        return finalQuery;
    }

    private void handleRange(Query finalQuery) {
        Range range = getRange();
        if (range != null) {
            // The context's range always overrides the range cloned from the stored query; a null
            // context range removes any limit.
            finalQuery.setRange(new com.adventnet.ds.query.Range(range.getStartIndex(), range.getNumberOfObjects()));
        } else {
            finalQuery.setRange(null);
        }
    }

    private static Column getSortColumn(Map.Entry<String, Boolean> sortCol, List<Column> selectColumns) {
        // findFirst keeps list order even on a parallel stream, so with duplicate aliases the
        // first matching column wins.
        Column col = selectColumns.parallelStream().filter(column -> column.getColumnAlias().equals(sortCol.getKey())).findFirst().orElse(null);
        if (col == null) {
            throw new IllegalArgumentException(String.format("Unknown sort column [ %s ] set which is not listed in QueryContext.selectColumnList", sortCol.getKey()));
        }
        return col;
    }

    private static <T extends Query> T getQueryWithType(T finalQuery) {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try {
            // The unchecked cast assumes getModifiedQuery returns the same query type it was
            // given; data types are set after that rewrite so they apply to the returned query.
            finalQuery = (T) relationalAPI.getModifiedQuery(finalQuery);
            relationalAPI.setDataType(finalQuery);
        } catch (QueryConstructionException e) {
            throw new RuntimeException(e);
        }
        return finalQuery;
    }

    /**
     * Protected so subclasses can change how a condition becomes criteria for the given columns
     * and tables.
     */
    protected Criteria getCriteria(Condition<?> cond, List<Column> selectColumnList, List<Table> tables) {
        return MickeyUtil.getCriteriaFromCondition(cond, this, selectColumnList, tables);
    }

    private static List<Map.Entry<String, Boolean>> getSortCols(List<SortColumn> sortColumns) {
        // A null sort list becomes an empty list, so the context starts with no sort instead of
        // null; order and ascending flags are kept.
        if (sortColumns == null) {
            return Collections.emptyList();
        }
        List<Map.Entry<String, Boolean>> sortColumnEntries = new ArrayList<>();
        for (SortColumn sortColumn : sortColumns) {
            sortColumnEntries.add(new AbstractMap.SimpleEntry<>(sortColumn.getColumnAlias(), sortColumn.isAscending()));
        }
        return sortColumnEntries;
    }

    /**
     * Converts the library range into the context's own Range type, passing null through.
     */
    private static Range getRangeObj(com.adventnet.ds.query.Range range) {
        if (range == null) {
            return null;
        }
        return new Range(range.getStartIndex(), range.getNumberOfObjects());
    }

    /**
     * Recurses to every leaf select so each branch gets the same condition, resolved against that
     * branch's own select columns and tables.
     */
    private void addCriteriaToUnionQuery(Query query) {
        if (query instanceof UnionQuery) {
            addCriteriaToUnionQuery(((UnionQuery) query).getLeftQuery());
            addCriteriaToUnionQuery(((UnionQuery) query).getRightQuery());
        } else {
            SelectQuery sq = (SelectQuery) query;
            if (getCondition() != null) {
                Criteria existingCriteria = sq.getCriteria();
                if (existingCriteria != null) {
                    sq.setCriteria(existingCriteria.and(getCriteria(getCondition(), sq.getSelectColumns(), sq.getTableList())));
                } else {
                    sq.setCriteria(getCriteria(getCondition(), sq.getSelectColumns(), sq.getTableList()));
                }
            }
            GroupByClause groupByClause = sq.getGroupByClause();
            // Like the select path, a branch without GROUP BY gets no having criteria.
            if (groupByClause != null && getHavingCondition() != null) {
                Criteria existingHavingCriteria = groupByClause.getCriteriaForHavingClause();
                if (existingHavingCriteria != null) {
                    sq.setGroupByClause(new GroupByClause(groupByClause.getGroupByColumns(),
                            existingHavingCriteria.and(getCriteria(getHavingCondition(), sq.getSelectColumns(), sq.getTableList()))));
                } else {
                    sq.setGroupByClause(new GroupByClause(groupByClause.getGroupByColumns(),
                            getCriteria(getHavingCondition(), sq.getSelectColumns(), sq.getTableList())));
                }
            }
        }
    }

    /**
     * Builds a new union from the same left and right queries and duplicate-row flag, copying the
     * range but not the outer sort columns, so the caller can add a fresh sort order.
     */
    private static UnionQuery getUnionQueryWithOuterSortRemoved(UnionQuery unionQuery) {
        Query leftQuery = unionQuery.getLeftQuery();
        Query rightQuery = unionQuery.getRightQuery();
        UnionQuery outerSortRemovedUq = new UnionQueryImpl(leftQuery, rightQuery, unionQuery.isRetainDuplicateRows());
        outerSortRemovedUq.setRange(unionQuery.getRange());
        return outerSortRemovedUq;
    }
}
