package com.mathworks.util;

/**
 * Stand-in for the maker's com.mathworks.util.Result: a value and an error message, filled in by an
 * engine command. OK while no error message is set.
 */
public class Result<T> {
    private T fValue;
    private String fErrorMessage;

    public T get() {
        return fValue;
    }

    public Result<T> set(T value) {
        fValue = value;
        return this;
    }

    public void setErrorMessage(String message) {
        fErrorMessage = message;
    }

    public String getErrorMessage() {
        return fErrorMessage;
    }

    public boolean isOk() {
        return fErrorMessage == null;
    }

    public String toString() {
        return isOk() ? String.valueOf(fValue) : "Error: " + fErrorMessage;
    }
}
