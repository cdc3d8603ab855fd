package com.adventnet.ds.query;

import java.util.List;

/** Stand-in for the persistence library's query: a select or a union. */
public interface Query extends Cloneable {

    List<Column> getSelectColumns();

    Range getRange();

    void setRange(Range range);

    Object clone();
}
