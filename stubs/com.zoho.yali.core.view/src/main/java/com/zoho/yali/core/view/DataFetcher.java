package com.zoho.yali.core.view;

/** Stand-in for the view framework's fetcher of a view's data from its data source. */
public interface DataFetcher {

    /** @param viewData the data fetched so far for the view */
    ViewData<?> getViewData(ViewContext viewContext, DSContext dsContext, ViewData<?>[] viewData);

    long getTotalRecordsCountOfView(ViewContext viewContext, DSContext dsContext);
}
