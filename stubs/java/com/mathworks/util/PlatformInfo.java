/* Stand-in for the maker's com.mathworks.util.PlatformInfo: the platform from os.name. */
package com.mathworks.util;

public final class PlatformInfo {
    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    private PlatformInfo() {
    }

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isMacintosh() {
        return OS.startsWith("mac");
    }

    public static boolean isXWindows() {
        return !isWindows() && !isMacintosh();
    }
}
