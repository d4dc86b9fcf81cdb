package com.mathworks.instutil;

// Stand-in for the installer framework's IO observer (the framework can't be had).

import java.io.File;

public interface IOObserver {
    void written(File file, long characters);
}
