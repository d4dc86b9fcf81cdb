package com.mathworks.instutil;

// Stand-in for the installer framework's architectures (the framework can't be had).

public enum Arch {
    WIN32, WIN64, MACI64, GLNX86, GLNXA64
}
