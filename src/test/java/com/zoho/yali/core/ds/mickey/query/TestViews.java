/*
 * Shared fixtures for the query tests. One connection is opened when the class loads, orders is
 * created through ViewExample, and a two-row cities table is added. Helpers build selects over
 * orders, wrap a query in a QueryContext with an empty config, and fetch a context's rows through
 * MQDataFetcher.
 */
package com.zoho.yali.core.ds.mickey.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.yali.config.defs.SingleDsConfig;
import com.zoho.yali.core.ds.mickey.query.example.ViewExample;
import com.zoho.yali.core.view.DSContext;
import com.zoho.yali.core.view.ViewContext;
import com.zoho.yali.core.view.ds.TwoDimensionalViewData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The tests' views over the example's table orders (and cities), and their rows. */
final class TestViews {

    /**
     * Opened once at class load with the db.url in force then, so URLs set later by tests do not
     * change it; all tests share it and it is not closed here.
     */
    static final Connection CONNECTION;

    static {
        try {
            CONNECTION = RelationalAPI.getInstance().getConnection();
            ViewExample.createTable(CONNECTION);
            // Oslo in NO and Rome in IT; IF NOT EXISTS keeps an existing table on later runs.
            CONNECTION.createStatement().execute("CREATE TABLE IF NOT EXISTS cities AS SELECT 'Oslo' AS name, 'NO' AS country UNION SELECT 'Rome', 'IT'");
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestViews() {
    }

    static Column column(String table, String name) {
        return Column.getColumn(table, name);
    }

    /** A select of the named columns of orders. */
    static SelectQuery orders(String... columns) {
        SelectQuery query = new SelectQueryImpl(new Table("orders"));
        Arrays.stream(columns).forEach(name -> query.addSelectColumn(column("orders", name)));
        return query;
    }

    static QueryContext context(Query query) {
        // The config has no select query, union query or resolver; the query is handed in
        // directly.
        return new QueryContext(new SingleDsConfig(null, null, null), query, CONNECTION);
    }

    /** The rows that the context's view fetches, each as a list of values. */
    static List<List<Object>> rows(DSContext context) {
        TwoDimensionalViewData data = (TwoDimensionalViewData) new MQDataFetcher().getViewData(new ViewContext("orders"), context, null);
        // Each record becomes a list of its values in column order, which compares equal to the
        // List.of rows in the tests.
        return data.getData().map(record -> Arrays.asList(record.values())).collect(Collectors.toList());
    }
}
