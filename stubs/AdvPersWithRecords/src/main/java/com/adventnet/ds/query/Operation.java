package com.adventnet.ds.query;

/** Stand-in for the persistence library's operation: (lhs operator rhs). */
public class Operation extends Column {

    private final Object lhs;
    private final Object rhs;

    public Operation(Object lhs, String operator, Object rhs) {
        super(null, operator);
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public Object getLHSArgument() {
        return lhs;
    }

    public Object getRHSArgument() {
        return rhs;
    }
}
