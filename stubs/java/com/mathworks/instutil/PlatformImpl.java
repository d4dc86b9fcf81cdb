package com.mathworks.instutil;

// Stand-in for the installer framework's platform (the framework can't be had): the running
// system's, from os.name and os.arch; every 64-bit Linux counts as GLNXA64, every Mac as MACI64.

import java.util.Locale;

public class PlatformImpl implements Platform {

    private final String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
    private final boolean is64Bit = System.getProperty("os.arch").contains("64");

    @Override
    public boolean isWindows() {
        return osName.startsWith("windows");
    }

    public Arch getArch() {
        if (isWindows()) {
            return is64Bit ? Arch.WIN64 : Arch.WIN32;
        } else if (osName.startsWith("mac")) {
            return Arch.MACI64;
        } else {
            return is64Bit ? Arch.GLNXA64 : Arch.GLNX86;
        }
    }
}
