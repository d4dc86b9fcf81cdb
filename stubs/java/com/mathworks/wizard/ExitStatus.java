package com.mathworks.wizard;

// Stand-in for the installer framework's exit status (the framework can't be had).

public enum ExitStatus {
    SUCCESS(0),
    FAILED(1);

    private final int exitCode;

    ExitStatus(final int exitCode) {
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
