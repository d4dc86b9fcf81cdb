/* Stand-in for the maker's com.mathworks.util.ArrayUtils: shared empty arrays. */
package com.mathworks.util;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static final class EmptyObjects {
        public static final Object[] OBJECT = new Object[0];

        private EmptyObjects() {
        }
    }
}
