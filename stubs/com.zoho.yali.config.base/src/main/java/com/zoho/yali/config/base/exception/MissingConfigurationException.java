package com.zoho.yali.config.base.exception;

/** Stand-in for the view framework's failure to find a configured value. */
public class MissingConfigurationException extends RuntimeException {

    public MissingConfigurationException(String message) {
        super(message);
    }
}
