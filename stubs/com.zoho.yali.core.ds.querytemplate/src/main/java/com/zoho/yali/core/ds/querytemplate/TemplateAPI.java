package com.zoho.yali.core.ds.querytemplate;

import com.zoho.yali.core.view.ViewContext;

/** Stand-in for the view framework's resolution of query templates. */
public final class TemplateAPI {

    private TemplateAPI() {
    }

    public static Object getTemplateValue(String template, TemplateHandler handler, ViewContext viewContext) {
        return handler.getTemplateValue(template, viewContext);
    }
}
