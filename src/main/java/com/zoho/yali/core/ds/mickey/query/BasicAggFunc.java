package com.zoho.yali.core.ds.mickey.query;

/**
 * Enum containing basic aggregate functions
 *
 */
enum BasicAggFunc {
    /**
     * Constant names are the standard SQL aggregate function names.
     */
    AVG, COUNT, MIN, MAX, SUM
}
