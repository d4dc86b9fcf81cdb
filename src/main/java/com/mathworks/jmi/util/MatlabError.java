/*
 * Holds one MATLAB error message with a single stack trace element, both stored as given, null
 * included, and prints them through ToStringBuilder.
 */
package com.mathworks.jmi.util;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The class contains the MATLAB error message and the attached stack trace elements.
 */
public final class MatlabError {
    
    private final String errorMessage;
    private final StackTraceElement stackTraceElement;

    public MatlabError(final String errorMessage, final StackTraceElement stackTraceElement) {
        this.errorMessage = errorMessage;
        this.stackTraceElement = stackTraceElement;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the single element passed to the constructor, not an array.
     */
    public StackTraceElement getStackTrace() {
        return stackTraceElement;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append(errorMessage)
            .append(stackTraceElement)
            .toString();
    }
}
