package com.mathworks.instutil;

// Stand-in for the installer framework's file IO (the framework can't be had): real file work.
// writeStringToFile makes missing parent folders, as commons-io does, and gives the file the
// POSIX mode bits where the file system has them.

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public class IO {

    public void mkdirs(final String path) throws IOException {
        FileUtils.forceMkdir(new File(path));
    }

    public boolean isFile(final File file) {
        return file.isFile();
    }

    public String readFileToString(final File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * @param lastModified the file's time stamp in milliseconds; 0 leaves the current time
     * @param mode         POSIX permission bits, e.g. 438 (octal 0666)
     */
    public void writeStringToFile(final String data, final File file, final long lastModified, final int mode,
                                  final boolean append, final IOObserver... observers) throws IOException {
        FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8, append);
        if (Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class) != null) {
            final Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
            for (PosixFilePermission permission : PosixFilePermission.values()) {
                if ((mode & (1 << (8 - permission.ordinal()))) != 0) {
                    permissions.add(permission);
                }
            }
            Files.setPosixFilePermissions(file.toPath(), permissions);
        }
        if (lastModified > 0) {
            file.setLastModified(lastModified);
        }
    }

    public void deleteFile(final File file) throws IOException {
        Files.deleteIfExists(file.toPath());
    }
}
