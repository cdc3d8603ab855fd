package com.adventnet.ds.query;

/** Stand-in for the persistence library's column: a table's column or an expression, with an alias. */
public class Column implements Cloneable {

    /** Function codes: none, COUNT and SUM. */
    static final int NONE = 0, COUNT = 1, SUM = 2;

    private final String tableAlias;
    private final String columnName;
    private String columnAlias;
    private int function = NONE;

    protected Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnName;
    }

    /** @param columnName the column, or "*" for all columns */
    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /** 0 for none, 1 for COUNT, 2 for SUM. */
    public int getFunction() {
        return function;
    }

    /** A copy counted with COUNT. */
    public Column count() {
        return withFunction(COUNT);
    }

    /** A copy summed with SUM. */
    public Column sum() {
        return withFunction(SUM);
    }

    private Column withFunction(int function) {
        Column copy = (Column) clone();
        copy.function = function;
        return copy;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
