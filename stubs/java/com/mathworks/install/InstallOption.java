package com.mathworks.install;

// Stand-in for the installer framework's install option (the framework can't be had); the
// console run offers none.

public interface InstallOption {
}
