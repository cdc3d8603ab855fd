/*
 * Holds a record stream and chainably set column names and metadata; recordType and config are
 * ignored.
 */
package com.zoho.yali.core.view.ds;

import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.Record;
import com.zoho.yali.config.base.YaliConfig;
import com.zoho.yali.core.view.ViewData;

import java.util.List;
import java.util.stream.Stream;

/** Stand-in for the view framework's rows of a view, with the columns' names and types. */
public class TwoDimensionalViewData extends ViewData<Stream<Record>> {

    private List<String> columnNames;
    private Meta[] columnMeta;

    public TwoDimensionalViewData(Stream<Record> records, Record.Type recordType, YaliConfig config) {
        super(records);
    }

    public TwoDimensionalViewData columnNames(List<String> columnNames) {
        this.columnNames = columnNames;
        return this;
    }

    public TwoDimensionalViewData columnMeta(Meta[] columnMeta) {
        this.columnMeta = columnMeta;
        return this;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public Meta[] getColumnMeta() {
        return columnMeta;
    }
}
