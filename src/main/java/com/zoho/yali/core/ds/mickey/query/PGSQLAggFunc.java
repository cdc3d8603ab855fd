package com.zoho.yali.core.ds.mickey.query;

/**
 * Enum containing PostgreSQL specific aggregate functions
 *
 */
enum PGSQLAggFunc {
    /**
     * Constant names are the PostgreSQL aggregate function names, grouped by the kind of value
     * they aggregate.
     */
    ANY_VALUE,
    // Array
    ARRAY_AGG,
    // bit stuffs
    BIT_AND, BIT_OR, BIT_XOR,
    // bool stuffs
    BOOL_AND, BOOL_OR, EVERY,
    // json
    JSON_AGG, JSONB_AGG, JSON_OBJECTAGG, JSON_ARRAYAGG, JSON_OBJECT_AGG_STRICT,JSONB_OBJECT_AGG_STRICT,
    JSON_OBJECT_AGG_UNIQUE, JSONB_OBJECT_AGG_UNIQUE, JSON_OBJECT_AGG, JSONB_OBJECT_AGG,
    JSON_AGG_STRICT, JSONB_AGG_STRICT,
    // range
    RANGE_AGG, RANGE_INTERSECT_AGG,
    // String
    STRING_AGG,
    // xml
    XMLAGG
}
