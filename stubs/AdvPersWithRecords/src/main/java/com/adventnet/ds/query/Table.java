package com.adventnet.ds.query;

/** Stand-in for the persistence library's table; its alias is its name. */
public class Table {

    private final String tableAlias;

    public Table(String name) {
        this.tableAlias = name;
    }

    public String getTableAlias() {
        return tableAlias;
    }
}
