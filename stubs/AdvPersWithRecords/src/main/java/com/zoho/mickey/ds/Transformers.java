package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Stand-in for the persistence library's per-column record transformers. */
public final class Transformers {

    /** Gives a column's new name, type or value from its index (from 1), its name and its current one. */
    @FunctionalInterface
    public interface Transformer<T> {
        T apply(int index, String name, T current);
    }

    private Transformers() {
    }

    /** Each transformer that is not null is applied to every column of a record. */
    public static Function<Record, Record> transform(Transformer<String> names, Transformer<Meta> metas, Transformer<Object> values) {
        return record -> {
            int count = record.names().size();
            List<String> newNames = new ArrayList<>();
            Meta[] newMetas = new Meta[count];
            Object[] newValues = new Object[count];
            for (int i = 0; i < count; i++) {
                String name = record.names().get(i);
                newNames.add(apply(names, i, name, name));
                newMetas[i] = apply(metas, i, name, record.metas()[i]);
                newValues[i] = apply(values, i, name, record.values()[i]);
            }
            return new Record(record.type(), newNames, newMetas, newValues);
        };
    }

    private static <T> T apply(Transformer<T> transformer, int index, String name, T current) {
        return transformer == null ? current : transformer.apply(index + 1, name, current);
    }
}
