package com.adventnet.ds.query;

/** Stand-in for the persistence library's sub-query in FROM, under an alias. */
public class DerivedTable extends Table {

    private final Query subQuery;

    public DerivedTable(String alias, Query subQuery) {
        super(alias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }
}
