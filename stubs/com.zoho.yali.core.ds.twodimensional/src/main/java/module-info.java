/** Stand-in for the view framework's two-dimensional data source types. */
module com.zoho.yali.core.ds.twodimensional {
    exports com.zoho.yali.core.ds.twodimensional;
}
