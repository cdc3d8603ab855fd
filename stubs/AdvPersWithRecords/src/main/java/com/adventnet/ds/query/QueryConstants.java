package com.adventnet.ds.query;

/** Stand-in for the persistence library's comparators. */
public final class QueryConstants {

    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LIKE = 2;
    public static final int GREATER_THAN = 3;
    public static final int LESS_THAN = 4;

    private QueryConstants() {
    }
}
