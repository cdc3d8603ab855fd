/*
 * Builds DSContexts through QueryContextProvider from SingleDsConfigs whose query suppliers and
 * template resolvers are lambdas. The tests check that ${...} templates are replaced in a where, a
 * join condition, a derived table, a having and one side of a negated OR inside a derived column's
 * subquery. They also check that each replaced criteria keeps its negation, case setting and
 * comparator. Resolution happens again for each view. A missing query and a failing connection are
 * refused.
 */
package com.zoho.yali.core.ds.mickey.query;

import static com.adventnet.ds.query.QueryConstants.EQUAL;
import static com.adventnet.ds.query.QueryConstants.GREATER_THAN;
import static com.zoho.yali.core.ds.mickey.query.TestViews.column;
import static com.zoho.yali.core.ds.mickey.query.TestViews.orders;
import static com.zoho.yali.core.ds.mickey.query.TestViews.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.zoho.yali.config.defs.SingleDsConfig;
import com.zoho.yali.core.ds.mickey.config.MickeySelectQuery;
import com.zoho.yali.core.ds.mickey.config.MickeyUnionQuery;
import com.zoho.yali.core.view.DSContext;
import com.zoho.yali.core.view.DSContextException;
import com.zoho.yali.core.view.ViewContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QueryContextProviderTest {

    private final QueryContextProvider provider = new QueryContextProvider();

    @Test
    void resolvesTemplatesOfTheWhereAndTheJoinForTheFetchedRows() throws Exception {
        // The arguments are the select query supplier, the union query supplier and the resolver,
        // which gets the name inside ${} and the view context.
        SingleDsConfig config = new SingleDsConfig(new MickeySelectQuery(() -> {
            SelectQuery query = orders("id", "amount");
            query.addJoin(new Join(new Table("cities"), new Criteria(column("orders", "city"), column("cities", "name"), EQUAL, true)
                    .and(new Criteria(column("cities", "country"), "${country}", EQUAL, true)), Join.INNER_JOIN));
            // Spaces surround the template; the expected rows show it is still resolved, to 10.
            query.setCriteria(new Criteria(column("orders", "amount"), " ${least} ", GREATER_THAN, true));
            return query;
        }), null, (template, view) -> template.equals("country") ? "NO" : 10);
        DSContext context = provider.getDSContext(new ViewContext("orders"), config);
        context.setSortColumns(List.of(Map.entry("id", true)));
        assertEquals(List.of(List.of(2, 20), List.of(4, 40)), rows(context));
    }

    @Test
    void resolvesTemplatesInEveryPartOfAUnionAndKeepsTheirCriteria() throws Exception {
        // Only a union query is configured here.
        SingleDsConfig config = new SingleDsConfig(null, new MickeyUnionQuery(() -> {
            SelectQuery inner = orders("customer", "amount");
            inner.setCriteria(templated("tableT"));
            SelectQuery left = new SelectQueryImpl(new DerivedTable("t", inner));
            left.addSelectColumn(column("t", "customer"));
            left.setGroupByClause(new GroupByClause(List.of(column("t", "customer")), templated("havingT")));
            SelectQuery sub = orders("amount");
            Criteria negatedOr = templated("columnT").or(new Criteria(column("orders", "id"), "plain", EQUAL, true));
            negatedOr.negate();
            sub.setCriteria(negatedOr);
            SelectQuery right = orders("customer");
            right.addSelectColumn(new DerivedColumn("top", sub));
            return new UnionQueryImpl(left, right, true);
        }), (template, view) -> template + "@" + view.viewName());
        List<Criteria> criteria = new ArrayList<>();
        for (String view : new String[] {"v1", "v2"}) {
            UnionQuery query = (UnionQuery) ((QueryContext) provider.getDSContext(new ViewContext(view), config)).getQuery();
            SelectQuery left = (SelectQuery) query.getLeftQuery();
            // Column 1 of the right query is the derived column; column 0 is customer.
            Criteria columnT = ((DerivedColumn) ((SelectQuery) query.getRightQuery()).getSelectColumns().get(1)).getSubQuery().getCriteria();
            assertEquals("plain", columnT.getRightCriteria().getValue());
            // The OR's plain side, its negation and its operator must come through unchanged.
            assertTrue(columnT.isNegate() && " OR ".equals(columnT.getOperator()));
            criteria.clear();
            criteria.add(((SelectQuery) left.getDerivedTables().get(0).getSubQuery()).getCriteria());
            criteria.add(left.getGroupByClause().getCriteriaForHavingClause());
            criteria.add(columnT.getLeftCriteria());
            for (Criteria resolved : criteria) {
                // Each templated criteria was made negated, case-insensitive and greater-than, and
                // must keep all three after its value is replaced.
                assertTrue(resolved.isNegate() && !resolved.isCaseSensitive() && resolved.getComparator() == GREATER_THAN);
            }
            assertEquals(List.of("tableT@" + view, "havingT@" + view, "columnT@" + view), criteria.stream().map(Criteria::getValue).toList());
        }
    }

    @Test
    void failsWithoutAQueryOrAConnection() {
        ViewContext view = new ViewContext("orders");
        IllegalArgumentException noQuery = assertThrows(IllegalArgumentException.class,
                () -> provider.getDSContext(view, new SingleDsConfig(new MickeySelectQuery(null), null, null)));
        assertEquals("No query configured for the view.", noQuery.getMessage());
        // A URL whose connection is expected to fail makes the provider throw DSContextException.
        System.setProperty("db.url", "jdbc:postgresql://localhost:1/postgres");
        try {
            assertThrows(DSContextException.class, () -> provider.getDSContext(view, new SingleDsConfig(new MickeySelectQuery(() -> orders("id")), null, null)));
        } finally {
            System.clearProperty("db.url");
        }
    }

    /**
     * Negated, case-insensitive amount > ${template}: the shape the union test checks after
     * resolution.
     */
    private static Criteria templated(String template) {
        Criteria criteria = new Criteria(column("orders", "amount"), "${" + template + "}", GREATER_THAN, false);
        criteria.negate();
        return criteria;
    }
}
