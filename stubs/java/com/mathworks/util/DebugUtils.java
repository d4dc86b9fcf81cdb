/* Stand-in for the maker's com.mathworks.util.DebugUtils: debug output to System.err;
 * the boolean forms return true so that they can sit in an assert. */
package com.mathworks.util;

public final class DebugUtils {
    private DebugUtils() {
    }

    public static boolean warning(String s) {
        System.err.println("Warning: " + s);
        return true;
    }

    public static boolean outputException(Throwable t) {
        t.printStackTrace();
        return true;
    }

    public static void trace(String s) {
        System.err.println(s);
    }

    public static boolean areAssertionsEnabled() {
        boolean on = false;
        assert on = true;
        return on;
    }
}
