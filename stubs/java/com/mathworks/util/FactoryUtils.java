/* Stand-in for the maker's com.mathworks.util.FactoryUtils: takes the hooks that the
 * engine interface library installs on start (for the maker's other code, which is not here, so
 * only the isMatlabThread hook is kept: isMatlabThread asks it). */
package com.mathworks.util;

public final class FactoryUtils {

    private static volatile FactoryUtilAdapter sIsMatlabThread;

    private FactoryUtils() {
    }

    public static void setDirectorySeed(FactoryUtilAdapter a) { }
    public static void setRestoreMatlabWindows(FactoryUtilAdapter a) { }
    public static void setDisableMatlabWindows(FactoryUtilAdapter a) { }
    public static void setProcessPendingEvents(FactoryUtilAdapter a) { }
    public static void setProcessExposeEvents(FactoryUtilAdapter a) { }
    public static void setProcessSynchronousSystemEvents(FactoryUtilAdapter a) { }
    public static void setInvokeAndWait(FactoryUtilAdapter a) { }

    public static void setIsMatlabThread(FactoryUtilAdapter a) { sIsMatlabThread = a; }

    public static boolean isMatlabThread() {
        FactoryUtilAdapter a = sIsMatlabThread;
        return a != null && a.callBooleanMethod(null);
    }
}
