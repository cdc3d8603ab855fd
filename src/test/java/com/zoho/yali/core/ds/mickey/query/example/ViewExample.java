/*
 * Runs one view from start to end with the connection settings db.url, db.user and db.password. It
 * makes sure orders exists and builds a config whose ${city} template resolves to the chosen city.
 * QueryContextProvider then builds the context, which gets a condition, a sort and a page before
 * the fetch. Each column is printed with its data type, followed by the rows and the total count.
 * createTable is also used by TestViews.
 */
package com.zoho.yali.core.ds.mickey.query.example;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.mickey.ds.Meta;
import com.zoho.yali.config.defs.SingleDsConfig;
import com.zoho.yali.core.ds.mickey.config.MickeySelectQuery;
import com.zoho.yali.core.ds.mickey.query.MQDataFetcher;
import com.zoho.yali.core.ds.mickey.query.QueryContext;
import com.zoho.yali.core.ds.mickey.query.QueryContextProvider;
import com.zoho.yali.core.ds.twodimensional.Condition;
import com.zoho.yali.core.ds.twodimensional.Range;
import com.zoho.yali.core.view.ViewContext;
import com.zoho.yali.core.view.ds.TwoDimensionalViewData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Does the view framework's part for one view over the table orders: the view keeps the rows of
 * the city given as the argument, and the host adds a filter, a sort and a page.
 */
public final class ViewExample {

    private ViewExample() {
    }

    public static void main(String[] args) throws Exception {
        // With no argument the city is Oslo.
        String city = args.length > 0 ? args[0] : "Oslo";
        // This connection only creates the table and is closed before the view's context is built.
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            createTable(connection);
        }
        // The resolver ignores the template name and the view and gives the city for every
        // template.
        SingleDsConfig config = new SingleDsConfig(new MickeySelectQuery(ViewExample::ordersQuery), null, (template, viewContext) -> city);
        // amount is declared as INT with SQL type INTEGER.
        config.fieldType("amount", "INT", Types.INTEGER);
        ViewContext viewContext = new ViewContext("orders");
        QueryContext context = (QueryContext) new QueryContextProvider().getDSContext(viewContext, config);
        // The context's connection is closed when printing ends.
        try (Connection connection = context.getConnection()) {
            // For Oslo the view holds ids 1, 2 and 4 with amounts 10, 20 and 40; all pass amount >
            // 5, descending they are 40, 20, 10, and Range(1, 2) keeps ids 4 and 2 while the total
            // stays 3.
            context.addOrAppendCondition("amount", new Condition<>("amount", QueryConstants.GREATER_THAN, 5), Condition.Operator.AND);
            context.setSortColumns(List.of(Map.entry("amount", false)));
            context.setRange(new Range(1, 2));
            MQDataFetcher fetcher = new MQDataFetcher();
            TwoDimensionalViewData data = (TwoDimensionalViewData) fetcher.getViewData(viewContext, context, null);
            for (int i = 0; i < data.getColumnNames().size(); i++) {
                Meta meta = data.getColumnMeta()[i];
                // Names and metadata share an index, one entry per select column.
                System.out.print(data.getColumnNames().get(i) + " (" + meta.dataType() + ") ");
            }
            System.out.println();
            data.getData().forEach(record -> System.out.println(Arrays.toString(record.values())));
            System.out.println("total: " + fetcher.getTotalRecordsCountOfView(viewContext, context));
        }
    }

    /** Makes the table orders and its rows where they are missing. */
    public static void createTable(Connection connection) throws SQLException {
        // IF NOT EXISTS here and ON CONFLICT (id) DO NOTHING below, which is PostgreSQL syntax,
        // let the method run again without errors or duplicate rows.
        connection.createStatement().execute("CREATE TABLE IF NOT EXISTS orders (id INT PRIMARY KEY, customer VARCHAR(20), city VARCHAR(20), amount INT)");
        Object[][] rows = {{1, "ann", "Oslo", 10}, {2, "ann", "Oslo", 20}, {3, "bob", "Rome", 5}, {4, "cy", "Oslo", 40}, {5, "bob", "Rome", 15}, {6, "dan", "Rome", 25}};
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO orders VALUES (?, ?, ?, ?) ON CONFLICT (id) DO NOTHING")) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    // JDBC parameters start at 1, so value i goes to parameter i + 1, in the
                    // column order id, customer, city, amount.
                    insert.setObject(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        }
    }

    /** The view's query: every column of orders, of the city that the template ${city} names. */
    private static SelectQuery ordersQuery() {
        SelectQuery query = new SelectQueryImpl(new Table("orders"));
        for (String column : new String[] {"id", "customer", "city", "amount"}) {
            query.addSelectColumn(Column.getColumn("orders", column));
        }
        // Case-sensitive equality whose value is the template, replaced by the resolver when the
        // context is built.
        query.setCriteria(new Criteria(Column.getColumn("orders", "city"), "${city}", QueryConstants.EQUAL, true));
        return query;
    }
}
