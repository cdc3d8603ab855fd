/*
 * Drives QueryContext's conditions, global search, having conditions, sort and page against the
 * orders rows, and checks the rows fetched through TestViews.rows. It checks that a union gets the
 * filter in each branch and the sort over the whole result. It also checks that building the SQL
 * leaves the stored query as it was, and which inputs are refused.
 */
package com.zoho.yali.core.ds.mickey.query;

import static com.adventnet.ds.query.QueryConstants.EQUAL;
import static com.adventnet.ds.query.QueryConstants.GREATER_THAN;
import static com.adventnet.ds.query.QueryConstants.LESS_THAN;
import static com.zoho.yali.core.ds.mickey.query.TestViews.column;
import static com.zoho.yali.core.ds.mickey.query.TestViews.context;
import static com.zoho.yali.core.ds.mickey.query.TestViews.orders;
import static com.zoho.yali.core.ds.mickey.query.TestViews.rows;
import static com.zoho.yali.core.ds.twodimensional.Condition.Operator.AND;
import static com.zoho.yali.core.ds.twodimensional.Condition.Operator.OR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.zoho.yali.core.ds.twodimensional.Condition;
import com.zoho.yali.core.ds.twodimensional.Range;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QueryContextTest {

    @Test
    void filtersSortsAndPagesTheViewsRows() {
        QueryContext context = context(orders("id", "customer", "amount"));
        // The two AND conditions keep amounts 10, 20, 15 and 25; sorted descending that is 25, 20,
        // 15, 10, and Range(2, 2) starts at the second row and takes two: ids 2 and 5.
        context.addOrAppendCondition("amount", new Condition<>("amount", GREATER_THAN, 5), AND);
        context.addOrAppendCondition("amount", new Condition<>("amount", LESS_THAN, 40), AND);
        context.setSortColumns(List.of(Map.entry("amount", false)));
        context.setRange(new Range(2, 2));
        assertEquals(List.of(List.of(2, "ann", 20), List.of(5, "bob", 15)), rows(context));
    }

    @Test
    void putsTheGlobalSearchIntoTheWhereWithoutAggregates() {
        QueryContext context = context(orders("id", "customer", "amount"));
        // The two global search conditions are joined with OR, giving ids 1, 2 and 5; the amount
        // filter is ANDed with them and drops id 1 (10).
        context.addGlobalSearchCondition("customer", new Condition<>("customer", EQUAL, "ann"));
        context.addGlobalSearchCondition("id", new Condition<>("id", EQUAL, 5));
        context.addOrAppendCondition("amount", new Condition<>("amount", GREATER_THAN, 10), AND);
        context.setSortColumns(List.of(Map.entry("id", true)));
        assertEquals(List.of(List.of(2, "ann", 20), List.of(5, "bob", 15)), rows(context));
    }

    @Test
    void putsTheGlobalSearchAndHavingConditionsIntoTheHavingOfAGroupBy() {
        // Totals per customer: ann 30, bob 20, cy 40, dan 25.
        SelectQuery query = groupedTotals();
        query.setGroupByClause(new GroupByClause(List.of(column("orders", "customer")), null));
        QueryContext context = context(query);
        // The search keeps ann and bob; the having reads (total > 25 OR total < 0) AND customer <
        // bob, which keeps only ann, with SUM given as a long.
        context.addGlobalSearchCondition("customer", new Condition<>("customer", EQUAL, "ann"));
        context.addGlobalSearchCondition("total", new Condition<>("total", EQUAL, 20));
        context.addOrAppendHavingCondition("total", new Condition<>("total", GREATER_THAN, 25), AND);
        context.addOrAppendHavingCondition("total", new Condition<>("total", LESS_THAN, 0), OR);
        context.addOrAppendHavingCondition(new Condition<>("customer", LESS_THAN, "bob"), AND);
        // With a GROUP BY the search goes into the HAVING, so no where condition is left.
        assertNull(context.getCondition());
        assertEquals(List.of(List.of("ann", 30L)), rows(context));

        QueryContext ungrouped = context(groupedTotals());
        // Without a GROUP BY, a having condition does not add one.
        ungrouped.addOrAppendHavingCondition("total", new Condition<>("total", GREATER_THAN, 25), AND);
        assertNull(((SelectQuery) ungrouped.getQuery()).getGroupByClause());
    }

    @Test
    void appliesTheFilterToEachBranchAndTheSortToTheUnion() {
        SelectQuery ann = orders("id", "amount");
        ann.setCriteria(new Criteria(column("orders", "customer"), "ann", EQUAL, true));
        SelectQuery bob = orders("id", "amount");
        bob.setCriteria(new Criteria(column("orders", "customer"), "bob", EQUAL, true));
        QueryContext context = context(new UnionQueryImpl(ann, bob, true));
        // The filter drops bob's amount 5 inside its branch; the sort then orders the rest 20, 15,
        // 10 across both branches.
        context.addOrAppendCondition("amount", new Condition<>("amount", GREATER_THAN, 5), AND);
        context.setSortColumns(List.of(Map.entry("amount", false)));
        assertEquals(List.of(List.of(2, 20), List.of(5, 15), List.of(1, 10)), rows(context));
        // selectTables lists orders once per branch.
        assertEquals(2, context.selectTables().stream().map(Table::getTableAlias).filter("orders"::equals).count());
    }

    @Test
    void neverChangesTheStoredQuery() {
        SelectQuery query = orders("id", "amount");
        query.setRange(new com.adventnet.ds.query.Range(1, 2));
        QueryContext context = context(query);
        context.addOrAppendCondition("amount", new Condition<>("amount", GREATER_THAN, 5), AND);
        // Building twice gives the same text, so conditions are not added again on each build.
        String sql = context.sql();
        assertEquals(sql, context.sql());
        assertNull(query.getCriteria());
        // Clearing the range on the context removes the stored query's page from the built query.
        context.setRange(null);
        assertNull(context.getQuery().getRange());
    }

    @Test
    void refusesUnknownSortColumnsPerColumnHavingAndNulls() {
        QueryContext context = context(orders("id"));
        // Aliases are matched with case, so ID does not name id and building the query throws.
        context.setSortColumns(List.of(Map.entry("ID", true)));
        assertThrows(IllegalArgumentException.class, context::getQuery);
        // Per-column having conditions are not supported, and a null alias or condition is refused
        // with NullPointerException.
        assertThrows(UnsupportedOperationException.class, () -> context.getHavingCondition("id"));
        assertThrows(NullPointerException.class, () -> context.containsAggregateFunction(null));
        assertThrows(NullPointerException.class, () -> context.addOrAppendHavingCondition(null, AND));
    }

    /** customer and SUM(amount) as total. */
    private static SelectQuery groupedTotals() {
        SelectQuery query = orders("customer");
        Function total = new Function("SUM", column("orders", "amount"));
        total.setColumnAlias("total");
        query.addSelectColumn(total);
        return query;
    }
}
