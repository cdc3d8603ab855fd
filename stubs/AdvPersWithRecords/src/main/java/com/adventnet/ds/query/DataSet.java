package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/** Stand-in for the persistence library's rows of an executed query; closing closes its statement. */
public class DataSet implements AutoCloseable {

    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public ResultSet getResultSetAdapter() {
        return resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** A Long for BIGINT, an Integer for INTEGER, else the column's object; null for SQL NULL. */
    public Object getValue(int index, int sqlType) throws SQLException {
        Object value = sqlType == Types.BIGINT ? (Object) resultSet.getLong(index)
                : sqlType == Types.INTEGER ? (Object) resultSet.getInt(index) : resultSet.getObject(index);
        return resultSet.wasNull() ? null : value;
    }

    @Override
    public void close() throws SQLException {
        statement.close();
    }
}
