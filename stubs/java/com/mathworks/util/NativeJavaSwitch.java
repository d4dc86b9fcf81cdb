/* Stand-in for the maker's com.mathworks.util.NativeJavaSwitch: native libraries may be
 * loaded unless the system property mathworks.nativejava.disable is true. */
package com.mathworks.util;

public final class NativeJavaSwitch {
    private NativeJavaSwitch() {
    }

    public static boolean isLoadingEnabled() {
        return !Boolean.getBoolean("mathworks.nativejava.disable");
    }
}
