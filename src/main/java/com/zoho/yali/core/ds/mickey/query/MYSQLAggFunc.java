package com.zoho.yali.core.ds.mickey.query;

/**
 * Enum containing MYSQL specific aggregate functions
 *
 */
enum MYSQLAggFunc {
    // bit stuffs
    BIT_AND, BIT_OR, BIT_XOR,
    // List
    GROUP_CONCAT, JSON_OBJECTAGG, JSON_ARRAYAGG,
    /**
     * Statistical aggregates; constant names are the MySQL function names.
     */
    STD, STDDEV, STDDEV_POP, STDDEV_SAMP, VAR_POP, VAR_SAMP, VARIANCE,
}
