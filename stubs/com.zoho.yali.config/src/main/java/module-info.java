/** Stand-in for the view framework's data source configurations. */
module com.zoho.yali.config {
    requires transitive com.zoho.yali.config.base;
    requires transitive com.zoho.yali.core.ds.mickey.config;
    requires transitive com.zoho.yali.core.ds.querytemplate;
    exports com.zoho.yali.config.defs;
}
