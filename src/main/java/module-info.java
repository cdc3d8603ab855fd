/**
 * Declares the module that holds the Mickey query data fetchers, requiring JDBC, persistence,
 * configuration and view modules, and exports only its one package.
 */
module com.zoho.yali.core.ds.mickey.query {
    requires java.sql;
    requires org.json;
    requires static lombok;
    requires AdvPersWithRecords;
    requires com.zoho.yali.config.base;
    requires com.zoho.yali.core.exception;
    requires com.zoho.yali.core.ds.mickey;
    requires com.zoho.yali.core.ds.mickey.config;
    requires com.zoho.yali.core.ds.relationaldb;
    requires com.zoho.yali.core.ds.twodimensional;
    requires com.zoho.yali.core.ds.querytemplate;
    requires com.zoho.yali.core.view;
    requires com.zoho.yali.core.view.uicontrol.chain;
    requires com.zoho.yali.config;

    exports com.zoho.yali.core.ds.mickey.query;
}
