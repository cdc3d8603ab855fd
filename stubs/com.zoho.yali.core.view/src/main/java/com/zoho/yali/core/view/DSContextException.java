package com.zoho.yali.core.view;

/** Stand-in for the view framework's failure to make a data source context. */
public class DSContextException extends Exception {

    public DSContextException(String message, Throwable cause) {
        super(message, cause);
    }
}
