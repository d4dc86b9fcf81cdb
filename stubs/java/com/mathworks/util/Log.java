/* Stand-in for the maker's logging class com.mathworks.util.Log: writes to System.err. */
package com.mathworks.util;

public final class Log {
    private static volatile boolean sLogging = false;

    private Log() {
    }

    public static void logException(Throwable t) {
        t.printStackTrace();
    }

    public static boolean isLogging() {
        return sLogging;
    }

    public static void setLogging(boolean logging) {
        sLogging = logging;
    }

    public static void printLn(String s) {
        System.err.println(s);
    }

    public static void log(String s) {
        if (sLogging)
            System.err.println(s);
    }
}
