package com.zoho.yali.core.ds.mickey.config;

import com.adventnet.ds.query.UnionQuery;

import java.util.function.Supplier;

/**
 * Stand-in for the view framework's configured union query.
 * @param builder builds a new query on every call; null when none is configured
 */
public record MickeyUnionQuery(Supplier<UnionQuery> builder) {

    public boolean isNull() {
        return builder == null;
    }

    public UnionQuery unionQuery() {
        return builder.get();
    }
}
