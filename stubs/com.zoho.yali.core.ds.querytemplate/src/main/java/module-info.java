/** Stand-in for the view framework's query templates. */
module com.zoho.yali.core.ds.querytemplate {
    requires transitive com.zoho.yali.core.view;
    exports com.zoho.yali.core.ds.querytemplate;
}
