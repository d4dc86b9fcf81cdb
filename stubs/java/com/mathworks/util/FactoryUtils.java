/* Stand-in for the maker's com.mathworks.util.FactoryUtils: holds the hooks that the
 * engine interface library installs on start (for the maker's other code); isMatlabThread asks
 * the installed hook. */
package com.mathworks.util;

public final class FactoryUtils {
    private static FactoryUtilAdapter sDirectorySeed;
    private static FactoryUtilAdapter sRestoreMatlabWindows;
    private static FactoryUtilAdapter sDisableMatlabWindows;
    private static FactoryUtilAdapter sProcessPendingEvents;
    private static FactoryUtilAdapter sProcessExposeEvents;
    private static FactoryUtilAdapter sProcessSynchronousSystemEvents;
    private static FactoryUtilAdapter sIsMatlabThread;
    private static FactoryUtilAdapter sInvokeAndWait;

    private FactoryUtils() {
    }

    public static void setDirectorySeed(FactoryUtilAdapter a) { sDirectorySeed = a; }
    public static void setRestoreMatlabWindows(FactoryUtilAdapter a) { sRestoreMatlabWindows = a; }
    public static void setDisableMatlabWindows(FactoryUtilAdapter a) { sDisableMatlabWindows = a; }
    public static void setProcessPendingEvents(FactoryUtilAdapter a) { sProcessPendingEvents = a; }
    public static void setProcessExposeEvents(FactoryUtilAdapter a) { sProcessExposeEvents = a; }
    public static void setProcessSynchronousSystemEvents(FactoryUtilAdapter a) { sProcessSynchronousSystemEvents = a; }
    public static void setIsMatlabThread(FactoryUtilAdapter a) { sIsMatlabThread = a; }
    public static void setInvokeAndWait(FactoryUtilAdapter a) { sInvokeAndWait = a; }

    public static boolean isMatlabThread() {
        return sIsMatlabThread != null && sIsMatlabThread.callBooleanMethod(null);
    }
}
