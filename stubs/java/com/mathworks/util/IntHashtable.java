package com.mathworks.util;

import java.util.HashMap;

/**
 * Stand-in for the maker's com.mathworks.util.IntHashtable: a synchronized table keyed by int.
 */
public class IntHashtable {
    private final HashMap<Integer, Object> fMap = new HashMap<Integer, Object>();

    public synchronized Object get(int key) {
        return fMap.get(key);
    }

    public synchronized Object put(int key, Object value) {
        return fMap.put(key, value);
    }

    public synchronized Object remove(int key) {
        return fMap.remove(key);
    }
}
