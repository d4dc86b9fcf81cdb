/* Stand-in for the maker's com.mathworks.util.MatlabThreadException. */
package com.mathworks.util;

public class MatlabThreadException extends Exception {
    public MatlabThreadException(String message) {
        super(message);
    }
}
