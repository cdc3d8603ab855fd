/** Stand-in for the view framework's query configuration of a view. */
module com.zoho.yali.core.ds.mickey.config {
    requires transitive AdvPersWithRecords;
    exports com.zoho.yali.core.ds.mickey.config;
}
