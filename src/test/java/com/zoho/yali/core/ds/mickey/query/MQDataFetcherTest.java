/*
 * Runs MQDataFetcher and MQDataFetcherForFC against the orders and cities rows and checks column
 * names, column metadata, rows, the empty flag, total counts and how a failing query is reported.
 * Around one fetch, the fetch helper sets amount's configured type and the system properties
 * datatypes.udt, datatypes.edt and persistence.onSAS, and clears them in finally. Its cases show
 * which fetcher and which setting turn an extended type name into the standard one.
 */
package com.zoho.yali.core.ds.mickey.query;

import static com.adventnet.ds.query.QueryConstants.EQUAL;
import static com.zoho.yali.core.ds.mickey.query.TestViews.CONNECTION;
import static com.zoho.yali.core.ds.mickey.query.TestViews.column;
import static com.zoho.yali.core.ds.mickey.query.TestViews.context;
import static com.zoho.yali.core.ds.mickey.query.TestViews.orders;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.zoho.mickey.ds.Meta;
import com.zoho.yali.config.defs.SingleDsConfig;
import com.zoho.yali.core.ds.twodimensional.Range;
import com.zoho.yali.core.view.ViewContext;
import com.zoho.yali.core.view.ds.TwoDimensionalViewData;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MQDataFetcherTest {

    /**
     * Only the view name orders is given; every fetch here shares it.
     */
    private static final ViewContext VIEW = new ViewContext("orders");

    @Test
    void fetchesTheRowsWithTheirNamesAndTypes() {
        // ann's orders sorted by id: ids 1 and 2 with amounts 10 and 20.
        TwoDimensionalViewData data = fetch(new MQDataFetcher(), "INT", null, false);
        assertEquals(List.of("id", "amount"), data.getColumnNames());
        // id has no configured type and reports the driver's name int4, while amount, configured
        // as INT, is expected as INTEGER.
        assertEquals(List.of(Meta.of("int4", Types.INTEGER), Meta.of("INTEGER", Types.INTEGER)), List.of(data.getColumnMeta()));
        assertFalse(data.isEmpty());
        assertEquals(List.of(List.of(1, 10), List.of(2, 20)), data.getData().map(record -> List.of(record.values())).toList());
    }

    @Test
    void fetchesForFCStandardizingExtendedTypesWithTheFetchSize() throws Exception {
        // MONEY listed under datatypes.edt, off SAS, is expected as INTEGER from the FC fetcher.
        TwoDimensionalViewData data = fetch(new MQDataFetcherForFC(), "MONEY", "datatypes.edt", false);
        assertEquals(Meta.of("INTEGER", Types.INTEGER), data.getColumnMeta()[1]);
        try (DataSet dataSet = new MQDataFetcherForFC().execute(orders("id"), CONNECTION)) {
            // The DataSet is closed by try-with-resources; the FC fetcher is expected to leave a
            // fetch size of 200 on the statement, where the stub's two-argument executeQuery would
            // set 0.
            assertEquals(200, dataSet.getResultSetAdapter().getStatement().getFetchSize());
        }
    }

    @Test
    void keepsUserDefinedAndExtendedTypesOffSAS() {
        // A user-defined type stays MONEY on SAS and for FC; an extended type stays MONEY for the
        // plain fetcher off SAS but becomes INTEGER on SAS.
        assertEquals(Meta.of("MONEY", Types.INTEGER), fetch(new MQDataFetcher(), "MONEY", "datatypes.udt", true).getColumnMeta()[1]);
        assertEquals(Meta.of("MONEY", Types.INTEGER), fetch(new MQDataFetcherForFC(), "MONEY", "datatypes.udt", false).getColumnMeta()[1]);
        assertEquals(Meta.of("MONEY", Types.INTEGER), fetch(new MQDataFetcher(), "MONEY", "datatypes.edt", false).getColumnMeta()[1]);
        assertEquals(Meta.of("INTEGER", Types.INTEGER), fetch(new MQDataFetcher(), "MONEY", "datatypes.edt", true).getColumnMeta()[1]);
    }

    @Test
    void flagsAnEmptyResult() {
        SelectQuery query = orders("id");
        // No order has the customer nobody, so the result is empty.
        query.setCriteria(new Criteria(column("orders", "customer"), "nobody", EQUAL, true));
        assertTrue(new MQDataFetcher().getViewData(VIEW, context(query), null).isEmpty());
    }

    @Test
    void countsThePlainSelectsRowsWithItsJoinsAndCriteriaNotItsPage() {
        SelectQuery query = orders("id", "amount");
        // Joining cities and keeping country NO leaves the Oslo orders 1, 2 and 4, so the count is
        // 3 even though the range asks for one row.
        query.addJoin(new Join(new Table("cities"), new Criteria(column("orders", "city"), column("cities", "name"), EQUAL, true), Join.INNER_JOIN));
        query.setCriteria(new Criteria(column("cities", "country"), "NO", EQUAL, true));
        query.setRange(new com.adventnet.ds.query.Range(1, 1));
        assertEquals(3, total(query));
    }

    @Test
    void countsGroupsDistinctRowsAggregatesAndUnions() {
        SelectQuery grouped = orders("customer");
        // Groups ann, bob, cy and dan give 4, the distinct cities Oslo and Rome give 2, and a SUM
        // without GROUP BY gives one row.
        grouped.setGroupByClause(new GroupByClause(List.of(column("orders", "customer")), null));
        assertEquals(4, total(grouped));
        SelectQuery distinct = orders("city");
        distinct.setDistinct(true);
        assertEquals(2, total(distinct));
        SelectQuery summed = new SelectQueryImpl(new Table("orders"));
        summed.addSelectColumn(column("orders", "amount").sum());
        assertEquals(1, total(summed));
        SelectQuery ann = orders("id");
        ann.setCriteria(new Criteria(column("orders", "customer"), "ann", EQUAL, true));
        // The union keeps duplicates, so ann's 2 rows plus all 6 rows count as 8, and the range 1
        // to 2 does not cut the count.
        QueryContext union = context(new UnionQueryImpl(ann, orders("id"), true));
        // The framework's Range, set on the context rather than on the query.
        union.setRange(new Range(1, 2));
        assertEquals(8, new MQDataFetcher().getTotalRecordsCountOfView(VIEW, union));
    }

    @Test
    void failsWithTheCauseOfAFailingQuery() {
        // The table does not exist, so running the SQL fails; both the fetch and the count must
        // rethrow it as a RuntimeException with the SQLException as cause.
        SelectQuery missing = new SelectQueryImpl(new Table("missing_table"));
        missing.addSelectColumn(column("missing_table", "id"));
        QueryContext context = context(missing);
        for (Runnable fetch : List.<Runnable>of(() -> new MQDataFetcher().getViewData(VIEW, context, null),
                () -> new MQDataFetcher().getTotalRecordsCountOfView(VIEW, context))) {
            assertInstanceOf(SQLException.class, assertThrows(RuntimeException.class, fetch::run).getCause());
        }
    }

    /** Ids and amounts of ann's orders, amount typed as the given type, listed in the setting. */
    private static TwoDimensionalViewData fetch(MQDataFetcher fetcher, String amountType, String setting, boolean onSAS) {
        SelectQuery query = orders("id", "amount");
        query.setCriteria(new Criteria(column("orders", "customer"), "ann", EQUAL, true));
        QueryContext context = context(query);
        // Gives amount the type name under test with SQL type INTEGER; the property set next lists
        // that same name so the two match.
        context.dsConfig().fieldType("amount", amountType, Types.INTEGER);
        if (setting != null) {
            System.setProperty(setting, amountType);
        }
        // Set on every call so each fetch states its SAS mode rather than inheriting one.
        System.setProperty("persistence.onSAS", String.valueOf(onSAS));
        try {
            // Sorting by id fixes the row order the assertions compare.
            context.setSortColumns(List.of(Map.entry("id", true)));
            return (TwoDimensionalViewData) fetcher.getViewData(VIEW, context, null);
        } finally {
            // Cleared even when the fetch fails so the settings do not reach other tests.
            if (setting != null) {
                System.clearProperty(setting);
            }
            System.clearProperty("persistence.onSAS");
        }
    }

    private static long total(Query query) {
        return new MQDataFetcher().getTotalRecordsCountOfView(VIEW, context(query));
    }
}
