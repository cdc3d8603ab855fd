package com.zoho.yali.core.view;

/** Stand-in for the view framework's context of one view being shown. */
public record ViewContext(String viewName) {
}
