package com.adventnet.ds.query;

/** Stand-in for the persistence library's failure to build a query's SQL. */
public class QueryConstructionException extends Exception {

    public QueryConstructionException(String message) {
        super(message);
    }
}
