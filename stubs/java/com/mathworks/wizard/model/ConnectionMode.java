package com.mathworks.wizard.model;

// Stand-in for the installer framework's connection mode (the framework can't be had). The
// console stand-in never goes online: it installs only in this mode.

public enum ConnectionMode {
    OFFLINE_ONLY
}
