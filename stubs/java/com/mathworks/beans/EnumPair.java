package com.mathworks.beans;

/**
 * Stand-in for the maker's com.mathworks.beans.EnumPair: an enumeration tag and its value.
 */
public class EnumPair {
    private final String fName;
    private final int fValue;

    public EnumPair(String name, int value) {
        fName = name;
        fValue = value;
    }

    public String getName() {
        return fName;
    }

    public int getValue() {
        return fValue;
    }

    public String toString() {
        return fName;
    }
}
