package com.mathworks.util;

/**
 * Stand-in for the maker's com.mathworks.util.Pair: two values.
 */
public class Pair<A, B> {
    private final A fFirst;
    private final B fSecond;

    public Pair(A first, B second) {
        fFirst = first;
        fSecond = second;
    }

    public A getFirst() {
        return fFirst;
    }

    public B getSecond() {
        return fSecond;
    }
}
