/*
 * Runs the query held by a QueryContext and turns its result set into two-dimensional view data,
 * and separately works out how many rows that query would return. getViewData executes the query
 * through execute, then get2DViewData builds one Meta per column, preferring the type the
 * DSContext reports for the column label and falling back to the driver's result-set metadata.
 * getTotalRecordsCountOfView picks a counting strategy: grouped or distinct selects are wrapped in
 * a derived table and counted, selects with other aggregate functions report 1, and every other
 * query is rewritten into a count query. Subclasses change execution and type standardization
 * through the protected methods.
 */
package com.zoho.yali.core.ds.mickey.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.mickey.api.DataTypeUtil;
import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ds.Transformers;
import com.zoho.yali.config.base.YaliConfig;
import com.zoho.yali.config.base.exception.MissingConfigurationException;
import com.zoho.yali.core.view.DSContext;
import com.zoho.yali.core.view.DataFetcher;
import com.zoho.yali.core.view.ViewContext;
import com.zoho.yali.core.view.ViewData;
import com.zoho.yali.core.view.ds.TwoDimensionalViewData;

import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Data fetcher that executes Mickey queries and returns two dimensional view data
 *
 */
public class MQDataFetcher implements DataFetcher {
    private static final Logger LOG = Logger.getLogger(MQDataFetcher.class.getName());
    private final RelationalAPI relationalAPI = RelationalAPI.getInstance();

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewData<?> getViewData(ViewContext viewContext, DSContext dsContext, ViewData<?>[] viewData) {
        // The context must be a QueryContext; any other DSContext fails here with a
        // ClassCastException.
        QueryContext queryContext = (QueryContext) dsContext;
        try {
            return get2DViewData(viewContext, dsContext,
                    execute(queryContext.getQuery(), queryContext.getConnection()), queryContext.getRecordType(),
                    dsContext.dsConfig());
        } catch (SQLException | QueryConstructionException e) {
            // Checked query and SQL failures are rethrown unchecked, so getViewData declares no
            // checked exceptions.
            throw new RuntimeException(e);
        }
    }

    private TwoDimensionalViewData get2DViewData(ViewContext viewContext, DSContext dsContext, DataSet dataSet,
                                                 Record.Type recType, YaliConfig dsConfig) throws SQLException {
        int columnCount = dataSet.getColumnCount();
        Meta[] columnMetas = new Meta[columnCount];
        List<String> columnNames = new ArrayList<>();
        ResultSetMetaData metaData = dataSet.getResultSetAdapter().getMetaData();
        // JDBC column indexes start at 1, while columnMetas starts at 0, hence the i - 1 when
        // storing.
        for (int i = 1; i <= columnCount; i++) {
            columnNames.add(metaData.getColumnLabel(i));
            
            // get the type from DSContext - search by the name
            Meta finalMeta = Meta.UNKNOWN;
            try {
                // If getFieldType returns null, the NullPointerException on the entry is caught
                // below and finalMeta stays UNKNOWN, so the driver metadata is used instead.
                Map.Entry<String, Integer> fieldMetaMap = dsContext.getFieldType(viewContext, metaData.getColumnLabel(i));
                finalMeta = Meta.of(fieldMetaMap.getKey(), fieldMetaMap.getValue());
                finalMeta = checkAndStandardizeFieldMeta(finalMeta);
            } catch (NullPointerException | MissingConfigurationException rte) {
                LOG.fine(rte.getClass().getName() + " occurred when trying to fetch type from DSContext for the view " + viewContext.viewName() + " and for the column " + metaData.getColumnLabel(i));
                LOG.log(Level.FINE, rte.getMessage(), rte);
            }

            // if we could not find type from DSContext, update with the metadata
            if (finalMeta == Meta.UNKNOWN) {
                // The fallback takes the driver's type name and its java.sql.Types code for this
                // column.
                finalMeta = Meta.of(metaData.getColumnTypeName(i), metaData.getColumnType(i));
            }
            columnMetas[i - 1] = finalMeta;
        }

        // isBeforeFirst is false for a result with no rows; it is read before any record is
        // streamed, while the cursor is still at its start.
        boolean isTheDataSetEmpty = !dataSet.getResultSetAdapter().isBeforeFirst();
        // The transformer ignores the meta it is handed and returns the precomputed entry, turning
        // the 1-based column index into an array index.
        var rowDataTransformer = Transformers.transform(null, (colIndex, colName, meta) -> columnMetas[colIndex - 1], null);
        Stream<Record> recordStream = Records.stream(dataSet, recType, true).map(rowDataTransformer);
        TwoDimensionalViewData twoDViewData = new TwoDimensionalViewData(recordStream, recType, dsConfig);
        twoDViewData.columnNames(columnNames).columnMeta(columnMetas);
        return (TwoDimensionalViewData) twoDViewData.isEmpty(isTheDataSetEmpty);
    }

    protected Meta updateJDBCTypeInFieldMeta(Meta fieldMeta) {
        // JDBCType.valueOf throws IllegalArgumentException for a type code that no JDBCType has.
        // For example, code 12 gives VARCHAR; a meta whose data type is "varchar" differs by case
        // and is replaced with Meta.of("VARCHAR", 12).
        JDBCType jdbcType = JDBCType.valueOf(fieldMeta.type());
        if (!jdbcType.getName().equals(fieldMeta.dataType())) {
            fieldMeta = Meta.of(jdbcType.getName(), jdbcType.getVendorTypeNumber());
        }
        return fieldMeta;
    }

    /**
     * Overridden in {@link MQDataFetcherForFC}
     */
    protected Meta checkAndStandardizeFieldMeta(Meta fieldMeta) {
        // Only known, non-UDT types are standardized, and EDT types only when running on SAS.
        if (!Meta.UNKNOWN.equals(fieldMeta) && !DataTypeUtil.isUDT(fieldMeta.dataType()) && (PersistenceInitializer.onSAS() || !DataTypeUtil.isEDT(fieldMeta.dataType()))) {
            fieldMeta = updateJDBCTypeInFieldMeta(fieldMeta);
        }
        return fieldMeta;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTotalRecordsCountOfView(ViewContext viewContext, DSContext dsContext) {
        QueryContext queryContext = (QueryContext) dsContext;
        Query query = queryContext.getQuery();
        if (query instanceof SelectQuery) {
            SelectQuery selectQuery = (SelectQuery) query;
            // Grouping or DISTINCT changes how many rows come back, so the query's own rows are
            // counted through a derived table.
            if (!selectQuery.getGroupByColumns().isEmpty() || selectQuery.getGroupByClause() != null || selectQuery.isDistinct()) {
                LOG.log(Level.FINEST, "group by columns found, invoking getTotalInefficiently");
                return getTotalInefficiently(selectQuery, queryContext.getConnection());
            } else if (hasAggregateFunction(selectQuery)) {
                // Aggregate functions without grouping give exactly one result row.
                return 1;
            }
        }
        SelectQuery queryForTotal;
        if (query instanceof SelectQuery) {
            queryForTotal = getTotalQueryForSelect((SelectQuery) query);
        } else {
            queryForTotal = getTotalQueryForUnion(query);
        }
        // Stays -1 if the count query returns no row.
        long total = -1;
        try (DataSet ds = execute(queryForTotal, queryContext.getConnection())) {
            if (ds.next()) {
                // The cast assumes getValue returns a Long when asked for BIGINT.
                total = (long) ds.getValue(1, Types.BIGINT);
            }
        } catch (QueryConstructionException | SQLException e) {
            throw new RuntimeException("Exception occurred during construction and execution of query: \"" + queryForTotal + "\"", e);
        }

        return total;
    }

    protected DataSet execute(Query query, Connection conn) throws QueryConstructionException, SQLException {
        LOG.finer("Executing query : " + relationalAPI.getSelectSQL(query));
        return relationalAPI.executeQuery(query, conn);
    }

    private SelectQuery getTotalQueryForUnion(Query query) {
        // Clearing the range makes the count cover all rows, not one page; this changes the
        // caller's query object.
        query.setRange(null);
        DerivedTable dTab = new DerivedTable("derivedQuery", query);
        var sq = new SelectQueryImpl(dTab);
        sq.addSelectColumn(Column.getColumn(null, "*").count());
        return sq;
    }

    protected SelectQuery getTotalQueryForSelect(SelectQuery selectQuery) {
        List<Table> tables = selectQuery.getTableList();
        List<Join> joins = selectQuery.getJoins();
        GroupByClause groupByClause = selectQuery.getGroupByClause();
        Criteria criteria = selectQuery.getCriteria();

        // The first table becomes the new base table; the tables left in the list are each joined
        // back in below.
        Table baseTable = tables.remove(0);
        List<Column> selectColumns = selectQuery.getSelectColumns();
        selectQuery = new SelectQueryImpl(baseTable);

        // One join is re-added per remaining table, in order: with three tables, the base table
        // gets joins 0 and 1.
        for (int i = 0, size = tables.size(); i < size; i++) {
            selectQuery.addJoin(joins.get(i));
        }

        selectQuery.setGroupByClause(groupByClause);
        selectQuery.setCriteria(criteria);

        Column countStar = Column.getColumn(null, "*").count();
        // a count column in the select list replaces count(*); the last one found wins
        for (Column sc : selectColumns) {
            if (sc.getFunction() == 1) {
                countStar = sc.count();
            }
        }
        selectQuery.addSelectColumn(countStar);
        return selectQuery;
    }

    private boolean hasAggregateFunction(SelectQuery selectQuery) {
        return selectQuery.getSelectColumns().stream()
                .anyMatch(column -> {
                    var function = column.getFunction();
                    // Function codes 0 and 1 are not treated as aggregates; any other code makes
                    // the total count 1.
                    return function != 0 && function != 1;
                });
    }

    /**
     * Note: This fails when there is ambiguity in the groupby or selectcolumnList
     * (Same column name from multiple tables without tablealias)
     * because it creates only one level of derived table
     */
    @SuppressWarnings("deprecation")
    private int getTotalInefficiently(final SelectQuery orgSq, Connection conn) {
        // Working on a clone leaves the caller's range and sort columns intact.
        SelectQuery sq = (SelectQuery) orgSq.clone();
        sq.setRange(null);
        // Ordering does not change how many rows there are, so sort columns are dropped from the
        // counted query.
        for (SortColumn sortColumn : sq.getSortColumns()) {
            sq.removeSortColumn(sortColumn);
        }
        try {
            sq = (SelectQuery) relationalAPI.getModifiedQuery(sq);
        } catch (QueryConstructionException e1) {
            throw new RuntimeException(e1);
        }

        String aliasName = "column";

        int columnIndex = 1;
        // Each select column gets the alias column1, column2 and so on, giving the derived table
        // distinct column names.
        for (Column selectColumn : sq.getSelectColumns()) {
            Column columnToBeReplaced = (Column) selectColumn.clone();
            columnToBeReplaced.setColumnAlias(aliasName + columnIndex);
            sq.removeSelectColumn(selectColumn);
            sq.addSelectColumn(columnToBeReplaced);
            columnIndex++;
        }

        Column count = Column.getColumn(null, "*").count();
        count.setColumnAlias("count");
        // The outer query counts the rows of the derived table, which is the number of groups or
        // distinct rows.
        SelectQuery outerQuery = new SelectQueryImpl(new DerivedTable("INNER_QUERY", sq));
        outerQuery.addSelectColumn(count);
        int total = -1;
        try {
            LOG.fine("count query for the view ::" + relationalAPI.getSelectSQL(outerQuery));
        } catch (QueryConstructionException e) {
            throw new RuntimeException("Exception occurred when generating mickeysql of count query; Cause: " + e.getMessage(), e.getCause());
        }
        try (DataSet ds = execute(outerQuery, conn)) {
            if (ds.next()) {
                // The count is narrowed to int; total stays -1 if no row comes back.
                total = (int) ds.getValue(1, Types.INTEGER);
            }
        } catch (QueryConstructionException | SQLException e) {
            throw new RuntimeException("Exception occurred when executing the count query; Cause: " + e.getMessage(), e.getCause());
        }
        LOG.log(Level.FINEST, "returning total as {0}", total);
        return total;
    }

}
