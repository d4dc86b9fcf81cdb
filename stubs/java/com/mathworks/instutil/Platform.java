package com.mathworks.instutil;

// Stand-in for the installer framework's platform (the framework can't be had).

public interface Platform {
    boolean isWindows();
}
