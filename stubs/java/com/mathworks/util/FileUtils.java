/* Stand-in for the maker's file helpers com.mathworks.util.FileUtils. */
package com.mathworks.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class FileUtils {
    private FileUtils() {
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
    }

    public static boolean isPdfFile(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    public static boolean isHtmlFile(String name) {
        if (name == null)
            return false;
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".html") || n.endsWith(".htm");
    }

    /** A folder that the Mac shows as one file (an application bundle). */
    public static boolean isANativeMacPackage(File file) {
        return PlatformInfo.isMacintosh() && file.isDirectory()
            && file.getName().toLowerCase(Locale.ROOT).endsWith(".app");
    }
}
