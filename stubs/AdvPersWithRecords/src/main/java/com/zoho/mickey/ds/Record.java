package com.zoho.mickey.ds;

import java.util.List;

/** Stand-in for the persistence library's row: column names, their types and the values. */
public record Record(Type type, List<String> names, Meta[] metas, Object[] values) {

    /** The shape of a record; one shape is built here. */
    public enum Type {
        ROW
    }
}
