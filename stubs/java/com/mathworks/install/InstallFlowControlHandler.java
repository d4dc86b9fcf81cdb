package com.mathworks.install;

// Stand-in for the installer framework's flow control handler (the framework can't be had);
// the console run has no pause or cancel.

public interface InstallFlowControlHandler {
}
