/*
 * Checks how QueryContext decides which select columns aggregate, looking each one up by alias.
 * The tests cover which aliases count, how the database type taken from db.url decides which
 * function names count, and that an aggregate nested in arguments, criteria, case branches or
 * operations marks the whole column. The last test checks that building a context fails when the
 * function patterns resource cannot be loaded. Each test builds its select with query(), which
 * puts customer first and then the given columns, and wraps it with TestViews.context.
 */
package com.zoho.yali.core.ds.mickey.query;

import static com.adventnet.ds.query.QueryConstants.GREATER_THAN;
import static com.zoho.yali.core.ds.mickey.query.TestViews.column;
import static com.zoho.yali.core.ds.mickey.query.TestViews.context;
import static com.zoho.yali.core.ds.mickey.query.TestViews.orders;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AggregationTest {

    /**
     * The argument of every function built here; it never gets an alias itself, because query()
     * aliases clones of the outer columns.
     */
    private static final Column AMOUNT = column("orders", "amount");

    @Test
    void tellsWhichSelectColumnsAggregate() {
        QueryContext context = context(query(Map.of("total", new Function("SUM", AMOUNT))));
        assertTrue(context.hasAggregateFunction());
        assertTrue(context.containsAggregateFunction("total"));
        // A plain column and an alias that is not in the select both give false rather than an
        // error.
        assertFalse(context.containsAggregateFunction("customer"));
        assertFalse(context.containsAggregateFunction("unknown"));
        assertFalse(context(orders("customer")).hasAggregateFunction());
    }

    @Test
    void countsTheDatabasesOwnAggregatesOnlyOnThatDatabase() {
        // Three database-specific aggregates and one basic one written in lower case; the expected
        // lists show the lower-case max counts on every database.
        Map<String, Column> columns = Map.of("pg", new Function("ARRAY_AGG", AMOUNT), "my", new Function("GROUP_CONCAT", AMOUNT),
                "ms", new Function("COUNT_BIG", AMOUNT), "basic", new Function("max", AMOUNT));
        // Each list follows the alias order pg, my, ms, basic used below; H2, with no aggregate of
        // its own here, gets only the basic one.
        Map<String, List<Boolean>> expected = Map.of("jdbc:postgresql://localhost/db", List.of(true, false, false, true),
                "jdbc:mysql://localhost/db", List.of(false, true, false, true), "jdbc:sqlserver://localhost", List.of(false, false, true, true),
                "jdbc:h2:mem:db", List.of(false, false, false, true));
        try {
            expected.forEach((url, aggregated) -> {
                // Set before the context is built, so each context is made and queried under one
                // URL.
                System.setProperty("db.url", url);
                QueryContext context = context(query(columns));
                assertEquals(aggregated, List.of("pg", "my", "ms", "basic").stream().map(context::containsAggregateFunction).toList(), url);
            });
        } finally {
            // Cleared in finally so a failing URL does not leave the property set for later tests.
            System.clearProperty("db.url");
        }
    }

    @Test
    void findsAggregatesInsidePatternsArgumentsCasesOperationsAndCriteria() {
        Function sum = new Function("SUM", AMOUNT);
        CaseExpression whenCriteria = new CaseExpression("whenCriteria");
        whenCriteria.addWhen(new Criteria(sum, 10, GREATER_THAN, true), 1);
        CaseExpression thenValue = new CaseExpression("thenValue");
        thenValue.addWhen(AMOUNT, sum);
        CaseExpression elseValue = new CaseExpression("elseValue");
        elseValue.addWhen(AMOUNT, 1);
        elseValue.elseVal(sum);
        // TOTAL_OF has only a column argument, so it can count only by its own name; LOWER and an
        // empty CASE hold no aggregate anywhere.
        QueryContext context = context(query(Map.of("pattern", new Function("TOTAL_OF", AMOUNT), "argument", new Function("ROUND", sum, 2),
                "criteria", new Function("COALESCE", new Criteria(AMOUNT, sum, GREATER_THAN, true)), "whenCriteria", whenCriteria,
                "thenValue", thenValue, "elseValue", elseValue, "operation", new Operation(1, "+", sum),
                "plain", new Function("LOWER", AMOUNT), "plainCase", new CaseExpression("plainCase"))));
        for (String alias : List.of("pattern", "argument", "criteria", "whenCriteria", "thenValue", "elseValue", "operation")) {
            assertTrue(context.containsAggregateFunction(alias), alias);
        }
        assertFalse(context.containsAggregateFunction("plain"));
        assertFalse(context.containsAggregateFunction("plainCase"));
    }

    @Test
    void failsWithoutAFunctionPatternsFile() {
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // A loader with a null parent delegates only to the bootstrap loader, so the function
        // patterns resource cannot be found; building a context must throw a RuntimeException
        // caused by an IOException.
        thread.setContextClassLoader(new ClassLoader(null) { });
        try {
            assertInstanceOf(IOException.class, assertThrows(RuntimeException.class, () -> context(orders("id"))).getCause());
        } finally {
            // Restored so later tests load the patterns again.
            thread.setContextClassLoader(loader);
        }
    }

    /** customer and the given columns under their aliases. */
    private static SelectQuery query(Map<String, Column> columns) {
        SelectQuery query = orders("customer");
        columns.forEach((alias, column) -> {
            // Cloned so the alias goes on a copy; the same map is passed again for every URL in
            // countsTheDatabasesOwnAggregatesOnlyOnThatDatabase.
            column = (Column) column.clone();
            column.setColumnAlias(alias);
            query.addSelectColumn(column);
        });
        return query;
    }
}
