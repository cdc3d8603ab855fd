package com.zoho.yali.core.ds.querytemplate;

import com.zoho.yali.core.view.ViewContext;

/** Stand-in for the view framework's hook by which the application resolves a query's templates. */
public interface TemplateHandler {

    /** The value of the template, for example of "userId" in "${userId}", for the view. */
    Object getTemplateValue(String template, ViewContext viewContext);
}
