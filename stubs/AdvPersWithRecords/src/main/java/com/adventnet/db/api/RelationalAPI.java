/*
 * In this stub, query objects become SQL text with every literal as a "?", its value added to a
 * list in the order the marks appear, then bound and run over JDBC; the connection settings
 * default to a local PostgreSQL. The database type is db.url's sub-protocol, mapped for
 * postgresql, mysql, mariadb and sqlserver and passed through otherwise. A page becomes LIMIT and
 * OFFSET, the offset being the start index minus one, and sort columns are written as quoted
 * aliases.
 */
package com.adventnet.db.api;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the persistence library's entry point: renders query objects to SQL, with a "?"
 * for every value, and runs them over JDBC with the settings db.url, db.user and db.password.
 */
public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private static final String[] COMPARATORS = {"=", "<>", "LIKE", ">", "<"};

    /** The database adapter: here only the database type. */
    public interface DBAdapter {

        /** "postgres", "mysql", "mssql", else the JDBC sub-protocol. */
        String getDBType();
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    private static String url() {
        return System.getProperty("db.url", "jdbc:postgresql://localhost:5432/postgres");
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url(), System.getProperty("db.user", "postgres"), System.getProperty("db.password", "postgres"));
    }

    public DBAdapter getDBAdapter() {
        String subProtocol = url().split(":")[1];
        String dbType = Map.of("postgresql", "postgres", "mysql", "mysql", "mariadb", "mysql", "sqlserver", "mssql").getOrDefault(subProtocol, subProtocol);
        return () -> dbType;
    }

    public String getSelectSQL(Query query) throws QueryConstructionException {
        return sql(query, new ArrayList<>());
    }

    public DataSet executeQuery(Query query, Connection connection) throws QueryConstructionException, SQLException {
        return executeQuery(query, connection, 0);
    }

    public DataSet executeQuery(Query query, Connection connection, int fetchSize) throws QueryConstructionException, SQLException {
        List<Object> values = new ArrayList<>();
        PreparedStatement statement = connection.prepareStatement(sql(query, values));
        try {
            statement.setFetchSize(fetchSize);
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            return new DataSet(statement, statement.executeQuery());
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    /** The query as it is: there is nothing to rewrite here. */
    public Query getModifiedQuery(Query query) throws QueryConstructionException {
        return query;
    }

    /** Nothing to do: the types come from the result set here. */
    public void setDataType(Query query) throws QueryConstructionException {
    }

    private String sql(Query query, List<Object> values) throws QueryConstructionException {
        if (query instanceof UnionQuery) {
            UnionQuery union = (UnionQuery) query;
            return "(" + sql(union.getLeftQuery(), values) + ") UNION " + (union.isRetainDuplicateRows() ? "ALL (" : "(")
                    + sql(union.getRightQuery(), values) + ")" + orderAndRange(union.getSortColumns(), union.getRange(), values);
        }
        SelectQuery select = (SelectQuery) query;
        StringBuilder sql = new StringBuilder(select.isDistinct() ? "SELECT DISTINCT " : "SELECT ");
        List<String> columns = new ArrayList<>();
        for (Column column : select.getSelectColumns()) {
            columns.add(expression(column, values) + " AS \"" + column.getColumnAlias() + "\"");
        }
        sql.append(String.join(", ", columns)).append(" FROM ").append(table(select.getTableList().get(0), values));
        for (Join join : select.getJoins()) {
            sql.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(table(join.getTable(), values))
                    .append(" ON ").append(criteria(join.getCriteria(), values));
        }
        if (select.getCriteria() != null) {
            sql.append(" WHERE ").append(criteria(select.getCriteria(), values));
        }
        GroupByClause groupBy = select.getGroupByClause();
        if (groupBy != null) {
            columns.clear();
            for (Column column : groupBy.getGroupByColumns()) {
                columns.add(expression(column, values));
            }
            sql.append(" GROUP BY ").append(String.join(", ", columns));
            if (groupBy.getCriteriaForHavingClause() != null) {
                sql.append(" HAVING ").append(criteria(groupBy.getCriteriaForHavingClause(), values));
            }
        }
        return sql + orderAndRange(select.getSortColumns(), select.getRange(), values);
    }

    private static String orderAndRange(List<SortColumn> sortColumns, Range range, List<Object> values) {
        String sql = sortColumns.isEmpty() ? "" : sortColumns.stream()
                .map(sort -> "\"" + sort.getColumnAlias() + (sort.isAscending() ? "\" ASC" : "\" DESC"))
                .collect(Collectors.joining(", ", " ORDER BY ", ""));
        if (range == null) {
            return sql;
        }
        values.add(range.getNumberOfObjects());
        values.add(range.getStartIndex() - 1);
        return sql + " LIMIT ? OFFSET ?";
    }

    private String table(Table table, List<Object> values) throws QueryConstructionException {
        if (table instanceof DerivedTable) {
            return "(" + sql(((DerivedTable) table).getSubQuery(), values) + ") " + table.getTableAlias();
        }
        return table.getTableAlias();
    }

    private String expression(Column column, List<Object> values) throws QueryConstructionException {
        String sql;
        if (column instanceof DerivedColumn) {
            sql = "(" + sql(((DerivedColumn) column).getSubQuery(), values) + ")";
        } else if (column instanceof Function) {
            List<String> arguments = new ArrayList<>();
            for (Object argument : ((Function) column).getFunctionArguments()) {
                arguments.add(argument(argument, values));
            }
            sql = ((Function) column).getFunctionName() + "(" + String.join(", ", arguments) + ")";
        } else if (column instanceof Operation) {
            Operation operation = (Operation) column;
            sql = "(" + argument(operation.getLHSArgument(), values) + " " + column.getColumnName() + " "
                    + argument(operation.getRHSArgument(), values) + ")";
        } else if (column instanceof CaseExpression) {
            StringBuilder caseSql = new StringBuilder("CASE");
            for (CaseExpression.WhenExpr when : ((CaseExpression) column).getWhenExpressions()) {
                caseSql.append(" WHEN ").append(argument(when.getExpr(), values)).append(" THEN ").append(argument(when.getValue(), values));
            }
            Object elseVal = ((CaseExpression) column).getElseVal();
            sql = caseSql + (elseVal == null ? "" : " ELSE " + argument(elseVal, values)) + " END";
        } else {
            sql = column.getTableAlias() == null ? column.getColumnName() : column.getTableAlias() + "." + column.getColumnName();
        }
        return column.getFunction() == 1 ? "COUNT(" + sql + ")" : column.getFunction() == 2 ? "SUM(" + sql + ")" : sql;
    }

    /** A column or criteria as SQL; any other value as a "?" bound in order. */
    private String argument(Object argument, List<Object> values) throws QueryConstructionException {
        if (argument instanceof Column) {
            return expression((Column) argument, values);
        } else if (argument instanceof Criteria) {
            return criteria((Criteria) argument, values);
        }
        values.add(argument);
        return "?";
    }

    private String criteria(Criteria criteria, List<Object> values) throws QueryConstructionException {
        String sql;
        if (criteria.getLeftCriteria() != null) {
            sql = "(" + criteria(criteria.getLeftCriteria(), values) + criteria.getOperator() + criteria(criteria.getRightCriteria(), values) + ")";
        } else if (criteria.getColumn() == null) {
            throw new QueryConstructionException("A criteria needs a column");
        } else {
            String left = expression(criteria.getColumn(), values);
            String right = argument(criteria.getValue(), values);
            if (!criteria.isCaseSensitive()) {
                left = "LOWER(" + left + ")";
                right = "LOWER(" + right + ")";
            }
            sql = "(" + left + " " + COMPARATORS[criteria.getComparator()] + " " + right + ")";
        }
        return criteria.isNegate() ? "NOT " + sql : sql;
    }
}
