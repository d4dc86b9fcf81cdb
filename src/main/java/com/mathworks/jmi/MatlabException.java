package com.mathworks.jmi;

/**
 * Exception that can be thrown from from a Matlab command.
 */
public class MatlabException extends Exception {
    
    /**
     * Create the exception
     */
    public MatlabException() {
        // There is no message, so getMessage() returns null.
        super();
    }

    /**
     * Create the exception with the given message.
     * @param message Exception message
     */
    public MatlabException(String message) {
        super(message);
    }
}
