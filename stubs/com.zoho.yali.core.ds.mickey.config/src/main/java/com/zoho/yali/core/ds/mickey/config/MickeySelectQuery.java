package com.zoho.yali.core.ds.mickey.config;

import com.adventnet.ds.query.SelectQuery;

import java.util.function.Supplier;

/**
 * Stand-in for the view framework's configured select query.
 * @param builder builds a new query on every call; null when none is configured
 */
public record MickeySelectQuery(Supplier<SelectQuery> builder) {

    public boolean isNull() {
        return builder == null;
    }

    public SelectQuery selectQuery() {
        return builder.get();
    }
}
