package com.mathworks.install;

// Stand-in for the installer framework's installer requirements (the framework can't be had):
// handed to the configuration's requirement checks.

public class InstallerRequirements {
}
