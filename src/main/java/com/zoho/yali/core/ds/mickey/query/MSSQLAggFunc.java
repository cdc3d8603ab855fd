package com.zoho.yali.core.ds.mickey.query;

/**
 * Enum containing MSSQL specific aggregate functions
 *
 */
enum MSSQLAggFunc {
    // Approximate
    APPROX_COUNT_DISTINCT,
    /**
     * Constant names are the MSSQL aggregate function names.
     */
    CHECKSUM_AGG,
    COUNT_BIG,
    // Grouping
    GROUPING,
    GROUPING_ID,
    // List
    STRING_AGG,
    STDEV, VAR, VARP;
}
