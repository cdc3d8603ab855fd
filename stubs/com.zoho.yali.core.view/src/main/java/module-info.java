/** Stand-in for the view framework's views, data sources and their contexts. */
module com.zoho.yali.core.view {
    requires transitive AdvPersWithRecords;
    requires transitive com.zoho.yali.config.base;
    requires transitive com.zoho.yali.core.ds.twodimensional;
    exports com.zoho.yali.core.view;
    exports com.zoho.yali.core.view.ds;
}
