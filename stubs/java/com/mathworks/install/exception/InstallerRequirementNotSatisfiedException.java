package com.mathworks.install.exception;

// Stand-in for the installer framework's requirement exception (the framework can't be had).

public class InstallerRequirementNotSatisfiedException extends Exception {
}
