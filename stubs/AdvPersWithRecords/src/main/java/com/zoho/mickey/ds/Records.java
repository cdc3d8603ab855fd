package com.zoho.mickey.ds;

import com.adventnet.ds.query.DataSet;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Stand-in for the persistence library's streams of records. */
public final class Records {

    private Records() {
    }

    /**
     * The data set's rows as records, read as the stream is consumed.
     * @param closeAtEnd closes the data set once its last row is read
     */
    public static Stream<Record> stream(DataSet dataSet, Record.Type type, boolean closeAtEnd) throws SQLException {
        ResultSetMetaData metaData = dataSet.getResultSetAdapter().getMetaData();
        int count = metaData.getColumnCount();
        List<String> names = new ArrayList<>();
        Meta[] metas = new Meta[count];
        for (int i = 1; i <= count; i++) {
            names.add(metaData.getColumnLabel(i));
            metas[i - 1] = Meta.of(metaData.getColumnTypeName(i), metaData.getColumnType(i));
        }
        return StreamSupport.stream(new Spliterators.AbstractSpliterator<Record>(Long.MAX_VALUE, Spliterator.ORDERED) {
            @Override
            public boolean tryAdvance(Consumer<? super Record> action) {
                try {
                    if (!dataSet.next()) {
                        if (closeAtEnd) {
                            dataSet.close();
                        }
                        return false;
                    }
                    Object[] values = new Object[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = dataSet.getValue(i + 1, metas[i].type());
                    }
                    action.accept(new Record(type, names, metas, values));
                    return true;
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, false);
    }
}
