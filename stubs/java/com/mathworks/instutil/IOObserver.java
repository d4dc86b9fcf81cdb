package com.mathworks.instutil;

// Stand-in for the installer framework's IO observer (the framework can't be had).

public interface IOObserver {
}
