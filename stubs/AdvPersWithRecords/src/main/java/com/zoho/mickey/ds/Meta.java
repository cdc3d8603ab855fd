package com.zoho.mickey.ds;

import java.sql.Types;

/**
 * Stand-in for the persistence library's column type: its name and its java.sql.Types code.
 */
public record Meta(String dataType, int type) {

    public static final Meta UNKNOWN = new Meta("UNKNOWN", Types.OTHER);

    public static Meta of(String dataType, int type) {
        return new Meta(dataType, type);
    }
}
