package com.mathworks.jmi.util;

import com.mathworks.util.DebugUtils;
import com.mathworks.util.Result;
import com.mathworks.util.TimeInterval;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public final class MLHelpers {

    static {
        // The native library is loaded when the class is first used. If loading fails, only a
        // debug warning is given, and the first call to isHGUsingMATLABClasses will then throw
        // UnsatisfiedLinkError.
        String libraryName = "nativehg";
        try {
            System.loadLibrary(libraryName);
        } catch (UnsatisfiedLinkError e) {
            assert DebugUtils.warning("Cannot find native library " + System.mapLibraryName(libraryName));
        }
    }

    private MLHelpers() {
    }


    /**
     * The holder class postpones the native call until its first use and then caches its answer
     * for the life of the JVM.
     */
    private static class LazyHolder {
        private static final boolean HG2 = MLHelpers.isNativeHGUsingMATLABClasses();
    }
   
    /**
     * @return true if we use the MATLAB objects for HandleGraphics (HG2), else false (HG1).
     */
    public static boolean isHGUsingMATLABClasses() {
        return LazyHolder.HG2;
    }

    private static native boolean isNativeHGUsingMATLABClasses();

    
    /**
     * @param filename name of file with (absolute) path or simply the function name.
     * @param search true if the MATLAB function <code>which()</code> should be called. May be set to <code>false</code> to avoid 
     *      the overhead of calling <code>which()</code> in advance because only absolute filenames are specified.
     * 
     * @return true if the file is not a M-file else false.
     */
    public static boolean isNotMFile(final String filename, final boolean search) {
        if (StringUtils.isBlank(filename)) {
            return false;
        }
        String file = null;
        final File f = new File(filename);
        // An existing path is taken as it is. Only a name that does not exist is resolved through
        // which(), with a one-second limit.
        if (f.exists()) {
            file = filename;
        }
        else if (!f.exists() && search) {
            final Result<String> result = MLCommands.which(filename, TimeInterval.ONE_SEC);
            if (result.isOk() && StringUtils.isNotBlank(result.get())) {
                file = result.get();
            }
        }
        
        // An unresolved name, including one that which() failed on or timed out on, counts as an
        // M-file, so the method returns false.
        if (file == null) {
            return false;
        }
        String extension = FilenameUtils.getExtension(file);
        // The extension comparison ignores case, so ".M" also counts as an M-file.
        if (StringUtils.equalsIgnoreCase(extension, "m")) {
            return false;
        }
        return true;
    }
    
    
    /**
     * Does the string has a function declaration?
     * 
     * @param s the string
     * @return true if the string has a valid function declaration.
     */
    public static boolean hasFunctionDeclaration(final String s) {
        if (StringUtils.isBlank(s)) {
            return false;
        }

        // Splits only on the platform line separator. On Windows "\r\n" is a set of delimiter
        // characters, so bare "\n" also splits there, but on Unix "\r" is left inside tokens.
        final StringTokenizer lines = new StringTokenizer(s, System.getProperty("line.separator"));
        while (lines.hasMoreTokens()) {
            // ignore spaces and comments
            String line = StringUtils.stripToNull(lines.nextToken());
            if (line == null || line.startsWith("%")) {
                continue;
            }
            // The split is on whitespace, so "function=foo" or "functions" do not count.
            // "function" must be the first word of a line that is not a comment.
            String[] token = StringUtils.split(line);
            if (token.length > 0 && "function".equals(token[0])) {
                return true;
            }
        }
        return false;
    }

}
