/*
 * Loads the nativewindows library once, at class initialization and only on Windows, and exposes
 * window operations that call it only when that load succeeded and the platform is Windows.
 */
package com.mathworks.jmi;

import com.mathworks.util.FactoryUtils;
import com.mathworks.util.PlatformInfo;

public class NativeWindows {
    /**
     * Set only after loadLibrary returns; any Throwable during loading is printed and leaves it
     * false.
     */
    private static boolean FOUND_NATIVE_LIBRARY = false;
    
    static {
        if (PlatformInfo.isWindows()) {
            try {
                System.loadLibrary("nativewindows");
                FOUND_NATIVE_LIBRARY = true;
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
    
    public static boolean windows7Initialize(long hWnd) {
        return FOUND_NATIVE_LIBRARY && PlatformInfo.isWindows() && Win7Init(hWnd);
    }

    /**
     * Returns 1 when the native call is skipped; otherwise it returns the native result.
     */
    public static int destroyWindow(long hWnd, boolean hwndCreatedOnMatlabThread) {
        int result = 1;

        if (FOUND_NATIVE_LIBRARY && PlatformInfo.isWindows()) {
            result = DestroyWindow(hWnd, hwndCreatedOnMatlabThread);
        }

        return result;
    }
    
    // Destroys a window that was not created on the Matlab thread.
    public static int destroyWindow(long hWnd) {
        return destroyWindow(hWnd, false);
    }
    
    /**
     * Returns a handle of 0 unless the library loaded, the caller is on the MATLAB thread, and the
     * platform is Windows.
     */
    public static long createWindow() {
        long hWnd = 0;
        if (FOUND_NATIVE_LIBRARY && FactoryUtils.isMatlabThread() && PlatformInfo.isWindows()) {
            hWnd = CreateWindow();
        }
        return hWnd;
    }
    
    private static native boolean Win7Init(long hWnd);
    private static native int DestroyWindow(final long hWnd, final boolean createdOnMatlabThread);
    private static native long CreateWindow();   
}
