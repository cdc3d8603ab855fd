package com.zoho.yali.core.view;

import com.zoho.yali.config.base.YaliConfig;
import com.zoho.yali.core.ds.twodimensional.Condition;
import com.zoho.yali.core.ds.twodimensional.Range;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the view framework's data source context: what the host sets on a view's query
 * (filter, global search, having, sort and page) and asks of it.
 */
public interface DSContext {

    YaliConfig dsConfig();

    /** The field's type name and java.sql.Types code, from the config. */
    default Map.Entry<String, Integer> getFieldType(ViewContext viewContext, String fieldName) {
        return dsConfig().fieldType(fieldName);
    }

    /** Adds a filter on a view column; a second one on the same column is joined with the operator. */
    void addOrAppendCondition(String viewColumnName, Condition<?> condition, Condition.Operator operator);

    /** Adds the global search's condition on a view column. */
    void addGlobalSearchCondition(String viewColumnName, Condition<?> condition);

    void addOrAppendHavingCondition(String viewColumnName, Condition<?> condition, Condition.Operator operator);

    void addOrAppendHavingCondition(Condition<?> condition, Condition.Operator operator);

    Condition<?> getHavingCondition();

    Condition<?> getHavingCondition(String viewColumnName);

    /** Each entry pairs a view column with its ascending flag. */
    void setSortColumns(List<Map.Entry<String, Boolean>> sortColumns);

    void setRange(Range range);

    boolean hasAggregateFunction();

    boolean containsAggregateFunction(String columnAlias);
}
