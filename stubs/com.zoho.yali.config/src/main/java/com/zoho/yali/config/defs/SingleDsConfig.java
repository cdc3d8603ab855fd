/*
 * Keeps the select query, union query and template handler passed in, returning each as given.
 */
package com.zoho.yali.config.defs;

import com.zoho.yali.config.base.YaliConfig;
import com.zoho.yali.core.ds.mickey.config.MickeySelectQuery;
import com.zoho.yali.core.ds.mickey.config.MickeyUnionQuery;
import com.zoho.yali.core.ds.querytemplate.TemplateHandler;

/** Stand-in for the view framework's configuration of a view over one data source query. */
public class SingleDsConfig extends YaliConfig {

    private final MickeySelectQuery mickeySelectQuery;
    private final MickeyUnionQuery mickeyUnionQuery;
    private final TemplateHandler templateHandler;

    public SingleDsConfig(MickeySelectQuery mickeySelectQuery, MickeyUnionQuery mickeyUnionQuery, TemplateHandler templateHandler) {
        this.mickeySelectQuery = mickeySelectQuery;
        this.mickeyUnionQuery = mickeyUnionQuery;
        this.templateHandler = templateHandler;
    }

    public MickeySelectQuery mickeySelectQuery() {
        return mickeySelectQuery;
    }

    public MickeyUnionQuery mickeyUnionQuery() {
        return mickeyUnionQuery;
    }

    public TemplateHandler templateHandler() {
        return templateHandler;
    }
}
