package com.zoho.yali.core.ds.mickey;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Table;
import com.zoho.yali.core.ds.twodimensional.Condition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Stand-in for the view framework's helpers of the query data source. */
public final class MickeyUtil {

    private MickeyUtil() {
    }

    /** A new connection from the persistence library's settings. */
    public static Connection getConnection() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }

    /**
     * The condition as criteria on the select column whose alias is the condition's view column;
     * compound conditions keep their AND and OR.
     * @throws IllegalArgumentException for a view column that is no select column's alias
     */
    public static Criteria getCriteriaFromCondition(Condition<?> condition, MickeyContext context, List<Column> selectColumns, List<Table> tables) {
        if (condition.getOperator() != null) {
            Criteria left = getCriteriaFromCondition(condition.getLeft(), context, selectColumns, tables);
            Criteria right = getCriteriaFromCondition(condition.getRight(), context, selectColumns, tables);
            return condition.getOperator() == Condition.Operator.AND ? left.and(right) : left.or(right);
        }
        Column column = selectColumns.stream().filter(selectColumn -> selectColumn.getColumnAlias().equals(condition.getColumn())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown view column " + condition.getColumn()));
        return new Criteria(column, condition.getValue(), condition.getComparator(), true);
    }
}
