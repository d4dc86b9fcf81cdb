/* Stand-in for the maker's com.mathworks.util.FactoryUtils: holds the hooks that the
 * engine interface library installs on start, and calls them. */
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

    /** The current folder that the installed seed gives, or null. */
    public static String getDirectorySeed() {
        return sDirectorySeed == null ? null : (String) sDirectorySeed.getValue();
    }

    public static void restoreMatlabWindows() {
        if (sRestoreMatlabWindows != null) sRestoreMatlabWindows.callVoidMethod(null);
    }

    public static void disableMatlabWindows() {
        if (sDisableMatlabWindows != null) sDisableMatlabWindows.callVoidMethod(null);
    }

    public static boolean processPendingEvents() {
        return sProcessPendingEvents != null && sProcessPendingEvents.callBooleanMethod(null);
    }

    public static boolean processExposeEvents() {
        return sProcessExposeEvents != null && sProcessExposeEvents.callBooleanMethod(null);
    }

    public static boolean processSynchronousSystemEvents() {
        return sProcessSynchronousSystemEvents != null && sProcessSynchronousSystemEvents.callBooleanMethod(null);
    }

    public static boolean isMatlabThread() {
        return sIsMatlabThread != null && sIsMatlabThread.callBooleanMethod(null);
    }

    public static void invokeAndWait(Runnable r) {
        if (sInvokeAndWait != null) sInvokeAndWait.callVoidMethod(r);
        else r.run();
    }
}
