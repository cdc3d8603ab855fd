package com.adventnet.ds.query;

/** Stand-in for the persistence library's function call: NAME(arguments). */
public class Function extends Column {

    private final Object[] arguments;

    /** @param args columns, criteria or values */
    public Function(String name, Object... args) {
        super(null, name);
        this.arguments = args;
    }

    public String getFunctionName() {
        return getColumnName();
    }

    public Object[] getFunctionArguments() {
        return arguments.clone();
    }
}
