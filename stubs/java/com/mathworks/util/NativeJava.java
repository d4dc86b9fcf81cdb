/* Stand-in for the maker's com.mathworks.util.NativeJava, whose Windows-only native library
 * can't be had: it reports that library absent, and its Windows calls find nothing. */
package com.mathworks.util;

import java.io.File;
import java.io.FileDescriptor;

public final class NativeJava {
    private NativeJava() {
    }

    public static boolean nativeLibraryExists() {
        return false;
    }

    public static String getNormalizedWindowsPath(File file) {
        return file.getAbsolutePath();
    }

    public static boolean getNonLockingInputHandle(String path, FileDescriptor fd) {
        return false;
    }

    public static long getFileIconIndex(String path, boolean isDir, boolean isOpen) {
        return -1;
    }

    public static boolean getFileIcon(String path, boolean isDir, boolean isOpen, int[] imageData) {
        return false;
    }
}
