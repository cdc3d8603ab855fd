package com.zoho.yali.core.ds.mickey;

import com.zoho.mickey.ds.Record;
import com.zoho.yali.config.defs.SingleDsConfig;
import com.zoho.yali.core.ds.twodimensional.Condition;
import com.zoho.yali.core.ds.twodimensional.Range;
import com.zoho.yali.core.view.DSContext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the view framework's context of a query data source: the connection, the page,
 * the sort and the conditions that the host sets, each keyed by view column.
 */
public abstract class MickeyContext implements DSContext {

    protected Map<String, Condition<?>> viewColumnVsCondition;
    protected Map<String, Condition<?>> viewColumnVsGlobalSearchCondition;
    protected Map<String, Condition<?>> viewColumnVsHavingCondition;

    private final SingleDsConfig dsConfig;
    private final Connection connection;
    private Range range;
    private List<Map.Entry<String, Boolean>> staticSortOptions;
    private List<Map.Entry<String, Boolean>> sortColumns;

    protected MickeyContext(SingleDsConfig dsConfig, Connection connection, Range range) {
        this.dsConfig = dsConfig;
        this.connection = connection;
        this.range = range;
    }

    @Override
    public SingleDsConfig dsConfig() {
        return dsConfig;
    }

    public Connection getConnection() {
        return connection;
    }

    public Record.Type getRecordType() {
        return Record.Type.ROW;
    }

    public Range getRange() {
        return range;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    /** The sort that the query itself holds. */
    protected void setStaticSortOptions(List<Map.Entry<String, Boolean>> staticSortOptions) {
        this.staticSortOptions = staticSortOptions;
    }

    @Override
    public void setSortColumns(List<Map.Entry<String, Boolean>> sortColumns) {
        this.sortColumns = sortColumns;
    }

    /** The host's sort if set, else the query's own. */
    public List<Map.Entry<String, Boolean>> getSortColumns() {
        return sortColumns != null ? sortColumns : staticSortOptions;
    }

    @Override
    public void addOrAppendCondition(String viewColumnName, Condition<?> condition, Condition.Operator operator) {
        if (viewColumnVsCondition == null) {
            viewColumnVsCondition = new HashMap<>();
        }
        viewColumnVsCondition.merge(viewColumnName, condition, (oldVal, newVal) -> combine(oldVal, operator, newVal));
    }

    @Override
    public void addGlobalSearchCondition(String viewColumnName, Condition<?> condition) {
        if (viewColumnVsGlobalSearchCondition == null) {
            viewColumnVsGlobalSearchCondition = new HashMap<>();
        }
        viewColumnVsGlobalSearchCondition.put(viewColumnName, condition);
    }

    /**
     * The filters ANDed, and the global search's conditions ORed and ANDed on when no select
     * column aggregates (else they go into the HAVING); null when there are none.
     */
    public Condition<?> getCondition() {
        Condition<?> globalSearch = hasAggregateFunction() ? null : join(viewColumnVsGlobalSearchCondition, Condition.Operator.OR);
        return combine(join(viewColumnVsCondition, Condition.Operator.AND), Condition.Operator.AND, globalSearch);
    }

    private static Condition<?> join(Map<String, Condition<?>> conditions, Condition.Operator operator) {
        Condition<?> joined = null;
        if (conditions != null) {
            for (Condition<?> condition : conditions.values()) {
                joined = combine(joined, operator, condition);
            }
        }
        return joined;
    }

    /** The two conditions joined with the operator; either one alone when the other is null. */
    private static Condition<?> combine(Condition<?> left, Condition.Operator operator, Condition<?> right) {
        if (left == null || right == null) {
            return left == null ? right : left;
        }
        return operator == Condition.Operator.AND ? left.and(right) : left.or(right);
    }
}
