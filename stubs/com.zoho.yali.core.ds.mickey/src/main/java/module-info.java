/** Stand-in for the view framework's query data source. */
module com.zoho.yali.core.ds.mickey {
    requires transitive com.zoho.yali.config;
    exports com.zoho.yali.core.ds.mickey;
}
