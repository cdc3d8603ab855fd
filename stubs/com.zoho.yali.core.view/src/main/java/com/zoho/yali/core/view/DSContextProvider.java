package com.zoho.yali.core.view;

import com.zoho.yali.config.base.YaliConfig;

/** Stand-in for the view framework's maker of a view's data source context. */
public interface DSContextProvider {

    DSContext getDSContext(ViewContext viewContext, YaliConfig dsConfig) throws DSContextException;
}
