/** Stand-in for the view framework's base configuration. */
module com.zoho.yali.config.base {
    exports com.zoho.yali.config.base;
    exports com.zoho.yali.config.base.exception;
}
